/*
 * Backs a login screen with two ways in: email with password, and ID with PIN on a registered
 * device. Setting any of the four fields re-runs the matching validation and emits a combined
 * validity flag; the per-field flags can be read outside but are written only here. Each try
 * method builds a request from the fields plus the app and version from BaseApplication, sends it
 * through NetworkServices, and routes the result to its own success or failure subject. On success
 * the user and token are stored through PersistenceServices and BaseApplication.onLogin is called
 * before the success subject fires.
 */
package com.pelvovik.core.android.viewmodel

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.helper.ValidationHelper
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.network.EmployeeLoginRequest
import com.pelvovik.core.android.model.network.LoginRequest
import com.pelvovik.core.android.model.network.LoginResponse
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import io.reactivex.subjects.PublishSubject

class LoginViewModel : BaseViewModel() {

    /**
     * Written only by the two validate methods, which run from the field setters.
     */
    var usernameValid = false
        private set
    var passwordValid = false
        private set
    var pinValid = false
        private set
    var idValid = false
        private set

    /**
     * Each setter stores the value first and then validates, so validation reads the new value.
     */
    var username = ""
        set(value) {
            field = value
            validateLoginWithEmailPwd()
        }
    var password = ""
        set(value) {
            field = value
            validateLoginWithEmailPwd()
        }
    var id = ""
        set(value) {
            field = value
            validateLoginWithIDPin()
        }
    var pin = ""
        set(value) {
            field = value
            validateLoginWithIDPin()
        }

    val outputLoginValid = PublishSubject.create<Boolean>()
    val outputLoginWithIDPinValid = PublishSubject.create<Boolean>()
    val outputLoginSuccess = PublishSubject.create<Unit>()
    val outputLoginWithPinIDSuccess = PublishSubject.create<Unit>()
    val outputLoginFailure = PublishSubject.create<Throwable>()
    val outputLoginWithPinIDFailure = PublishSubject.create<Throwable>()

    private fun validateLoginWithEmailPwd() {
        usernameValid = ValidationHelper.instance.validateEmailAddress(username)
        passwordValid = ValidationHelper.instance.validateExistingPassword(password)
        outputLoginValid.onNext(usernameValid && passwordValid)
    }

    private fun validateLoginWithIDPin() {
        //Both are validated as plain text.
        idValid = ValidationHelper.instance.validateText(id)
        pinValid = ValidationHelper.instance.validateText(pin)
        outputLoginWithIDPinValid.onNext(idValid && pinValid)
    }

    /**
     * Does not check usernameValid or passwordValid; the caller decides when to call it.
     */
    fun tryLoginWithEmailPwd() {
        val req = LoginRequest(username, password, BaseApplication.instance.app, BaseApplication.instance.getVersion())
        NetworkServices.getInstance()
                .authAPI
                .login(req)
                .subscribeOnce {
                    // handleSuccess passes a missing user or token on to handleError, so that case
                    // reaches outputLoginFailure.
                    it.onSuccess { handleSuccess(it) }
                    it.onError { handleError(it) }
                }
    }

    /**
     * Stores nothing and announces no success unless both user and token are present; a missing
     * one becomes a failure on outputLoginFailure.
     */
    fun handleSuccess(loginResponse: LoginResponse) {
        val user = loginResponse.user ?: return handleError(Exception("Response had no user."))
        val token = loginResponse.token ?: return handleError(Exception("Response had no token."))
        // Persisting and onLogin both happen before outputLoginSuccess emits.
        PersistenceServices.getInstance().setUser(user)
        PersistenceServices.getInstance().setAccessToken(token)
        BaseApplication.instance.onLogin()
        outputLoginSuccess.onNext(Unit)
    }

    fun handleError(throwable: Throwable) {
        outputLoginFailure.onNext(throwable)
    }

    fun tryLoginWithIDPin() {
        // These cases throw to the caller rather than emitting on outputLoginWithPinIDFailure, and
        // no request is sent.
        val deviceInfo: Asset = PersistenceServices.getInstance().getDeviceInfo() ?: throw Exception("Trying to log in on unregistered phone.")
        val securityCompanyId = deviceInfo.type?.securityCompanyId ?: throw Exception("Trying to log in without security company ID.")
        // The site ID is passed as null when the device has no assigned site.
        val req = EmployeeLoginRequest(BaseApplication.instance.app, id, pin, securityCompanyId, BaseApplication.instance.getVersion(),
                deviceInfo.assignedSite?.siteId)
        NetworkServices.getInstance()
                .authAPI
                .loginEmployee(req)
                .subscribeOnceUI {
                    it.onSuccess { handleIDPinLoginSuccess(it) }
                    it.onError { handleIDPinLoginError(it) }
                }
    }

    /**
     * Stores user and token as given, without the presence checks that handleSuccess makes.
     */
    fun handleIDPinLoginSuccess(loginResponse: LoginResponse) {
        PersistenceServices.getInstance().setUser(loginResponse.user)
        PersistenceServices.getInstance().setAccessToken(loginResponse.token)
        BaseApplication.instance.onLogin()
        outputLoginWithPinIDSuccess.onNext(Unit)
    }

    fun handleIDPinLoginError(throwable: Throwable) {
        outputLoginWithPinIDFailure.onNext(throwable)
    }

}
