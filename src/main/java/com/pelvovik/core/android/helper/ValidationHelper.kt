/*
 * Checks the text typed into account forms. Nothing is changed or trimmed; each check returns a
 * Boolean.
 */
package com.pelvovik.core.android.helper

import android.util.Patterns

/**
 * Checks of what users type into the login, registration and forgot-password forms.
 */
class ValidationHelper {

    companion object {
        /**
         * One shared instance. The class keeps no state, so any instance gives the same answers.
         */
        val instance = ValidationHelper()
    }

    /**
     * Uses Android's built-in pattern for e-mail addresses, which must match the whole string.
     */
    fun validateEmailAddress(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * An existing password only has to be present; the strength rules apply when one is chosen.
     */
    fun validateExistingPassword(password: String) = password.isNotEmpty()

    /**
     * Text made only of whitespace fails, while a password of spaces passes the presence check
     * above.
     */
    fun validateText(text: String) = text.isNotBlank()

    fun validateName(name: String) = name.isNotBlank()
}
