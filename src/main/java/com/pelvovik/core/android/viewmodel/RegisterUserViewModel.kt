/*
 * Keeps the registration form's values in a view model and pushes validation results to observers
 * through RxJava PublishSubjects. Setting the first name, last name, email or legal agreement
 * stores the value, emits that field's validity, then emits the combined validity. The password is
 * stored only. tryRegistration sends a signup request built from the current values and forwards
 * the result to outputResult.
 */
package com.pelvovik.core.android.viewmodel

import com.pelvovik.core.android.helper.ValidationHelper
import com.pelvovik.core.android.model.network.UserSignupRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce

import io.reactivex.subjects.PublishSubject

import okhttp3.ResponseBody

class RegisterUserViewModel: BaseViewModel() {

    /**
     * The initializer writes the backing field directly without running the setter, so nothing is
     * emitted during construction.
     */
    var email: String = ""
        set(it) {
            // The field is assigned before emitting, so validEmail and validateAll read the new
            // address.
            field = it
            outputIsEmailAddressValid.onNext(validEmail())
            validateAll()
        }

    fun setFirstName(it: String) {
        firstName = it
        outputIsFirstNameValid.onNext(validFirst())
        validateAll()
    }

    private var firstName: String = ""

    fun setLastName(it: String) {
        lastName = it
        outputIsLastNameValid.onNext(validLast())
        validateAll()
    }

    private var lastName: String = ""

    fun setPassword(it: String) {
        // Unlike the other setters, this emits nothing and does not recompute outputIsValid, so
        // the password never affects form validity.
        password = it
    }

    fun setLegal(it: Boolean) {
        legal = it
        outputIsLegalAgreementValid.onNext(validLegal())
        validateAll()
    }

    private var legal: Boolean = false

    private var password: String = ""

    private val validationHelper = ValidationHelper.instance

    private fun validFirst(): Boolean = validationHelper.validateName(firstName)

    private fun validLast(): Boolean = validationHelper.validateName(lastName)

    fun validEmail(): Boolean = validationHelper.validateEmailAddress(email)

    private fun validLegal(): Boolean = legal

    private fun validateAll() {
        // For example, with valid names and email but legal false, this emits false.
        outputIsValid.onNext(validFirst() && validLast() && validEmail() && validLegal())
    }

    /**
     * PublishSubjects do not replay, so an observer that subscribes after a setter call misses
     * that emission.
     */
    val outputIsFirstNameValid = PublishSubject.create<Boolean>()
    val outputIsLastNameValid = PublishSubject.create<Boolean>()
    val outputIsEmailAddressValid = PublishSubject.create<Boolean>()
    val outputIsLegalAgreementValid = PublishSubject.create<Boolean>()
    val outputIsValid = PublishSubject.create<Boolean>()

    fun tryRegistration() {
        // The first constructor parameter is left at its default value
        val usr = UserSignupRequest(firstName = firstName, lastName = lastName, email = email, password = password)
        // The request uses the values held at call time, including an unvalidated password.
        NetworkServices.getInstance().usersAPI.signup(usr).subscribeOnce {
            outputResult.onNext(it)
        }
    }

    val outputResult = PublishSubject.create<Result<ResponseBody>>()

}
