/*
 * Keeps the three password fields of a change-password form and re-checks them after every edit,
 * pushing each rule's result to its own subject for the UI. Each setter, and
 * setChoosingNotChanging, stores its value and then calls validate, so subscribers get a fresh
 * full set of results after any change. attemptChangePassword sends the old and new password and
 * reports progress, success or error through further subjects.
 */
package com.pelvovik.core.android.viewmodel

import com.pelvovik.core.android.model.network.UserChangePasswordRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import io.reactivex.subjects.PublishSubject

class ChangePasswordViewModel : BaseViewModel() {

    /**
     * When true, the old-password check passes even while the old password is empty.
     */
    private var choosing = false

    private var passwordOld = ""
    private var passwordNew = ""
    private var passwordTwo = ""

    val outputHasUpper = PublishSubject.create<Boolean>()
    val outputHasLower = PublishSubject.create<Boolean>()
    val outputSpecials = PublishSubject.create<Boolean>()
    val outputHasDigit = PublishSubject.create<Boolean>()
    val outputLengthOk = PublishSubject.create<Boolean>()
    val outputOldValid = PublishSubject.create<Boolean>()
    val outputNewValid = PublishSubject.create<Boolean>()
    val outputTwoValid = PublishSubject.create<Boolean>()
    val outputAllValid = PublishSubject.create<Boolean>()

    val outputIsTrying = PublishSubject.create<Boolean>()

    val outputSuccess = PublishSubject.create<Unit>()
    val outputError = PublishSubject.create<Throwable>()

    fun setPasswordOld(string: String) {
        passwordOld = string
        validate()
    }
    fun setPasswordNew(string: String) {
        passwordNew = string
        validate()
    }
    fun setPasswordTwo(string: String) {
        passwordTwo = string
        validate()
    }

    /**
     * Recomputes every rule from the current fields and emits all of them together. Example: new
     * "Ab1!xy" has upper, lower, special, digit and length 6, so it is valid; with two "Ab1!xy"
     * and old "x", outputAllValid gets true.
     */
    private fun validate() {
        val old = passwordOld.isNotEmpty() || choosing
        val hasUpper = passwordNew.any { it.isUpperCase() }
        val hasLower = passwordNew.any { it.isLowerCase() }
        // Any character that is neither a letter nor a digit counts as special, a space included.
        val hasSpecial = passwordNew.any { !it.isLetterOrDigit() }
        val hasDigit = passwordNew.any { it.isDigit() }
        val hasCorrectLength = passwordNew.length >= 6
        val new = hasUpper && hasLower && hasSpecial && hasDigit && hasCorrectLength
        // Two empty fields count as matching, though new then fails the length rule.
        val two = passwordNew == passwordTwo

        outputHasUpper.onNext(hasUpper)
        outputHasLower.onNext(hasLower)
        outputSpecials.onNext(hasSpecial)
        outputHasDigit.onNext(hasDigit)
        outputLengthOk.onNext(hasCorrectLength)

        outputOldValid.onNext(old)
        outputNewValid.onNext(new)
        outputTwoValid.onNext(two)
        outputAllValid.onNext(old && new && two)
    }

    /**
     * Sends the request whatever the validation state; outputIsTrying goes true here and back to
     * false on either outcome.
     */
    fun attemptChangePassword() {
        outputIsTrying.onNext(true)

        val req = UserChangePasswordRequest(passwordOld, passwordNew)
        NetworkServices.getInstance()
                .usersAPI
                .password(req)
                .subscribeOnce {
                    it.onSuccess {
                        outputIsTrying.onNext(false)
                        outputSuccess.onNext(Unit)
                    }
                    it.onError {
                        outputIsTrying.onNext(false)
                        outputError.onNext(it)
                    }
                }
    }

    fun setChoosingNotChanging(how: Boolean) {
        choosing = how
        validate()
    }

}
