/*
 * Logs in through the app's network layer and checks both outcomes, then checks how
 * LoginViewModel's validity stream reacts field by field. The login call emits a Result instead of
 * raising an error, so the tests take its first emission with blockingFirst and cast it to Success
 * or Error. A wrong password comes back as an Error that carries an APIError with status 401.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.network.LoginRequest
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.viewmodel.LoginViewModel
import com.pelvovik.srm.operator.android.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logging in through the app's own NetworkServices and AuthAPI against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : StandInTest() {
    /**
     * Always logs in with the same account and App.OPERATOR, so any difference between outcomes
     * comes only from the password.
     */
    private fun login(password: String) = NetworkServices.getInstance().authAPI
        .login(LoginRequest("sam.carter@harbourguard.example", password, App.OPERATOR)).blockingFirst()

    @Test
    fun aGoodPasswordGivesTheUserAndTokenAWrongOneAnApiError() {
        val success = login("Harbour-scm-1") as Result.Success
        assertEquals("u-scm", success.value.user?.general?.id)
        assertTrue(success.value.token!!.isNotEmpty())

        val error = (login("wrong") as Result.Error).throwable as APIError
        assertEquals(401, error.status)
    }

    @Test
    fun theLoginFormRefusesABadEmailAddress() {
        val model = LoginViewModel()
        val valid = mutableListOf<Boolean>()
        // Collects every value the stream emits; the assertion below needs exactly three, and only
        // the last one, after the full address, may be true.
        model.outputLoginValid.subscribe { valid += it }
        model.password = "Harbour-scm-1"
        model.username = "sam.carter@"
        model.username = "sam.carter@harbourguard.example"
        assertEquals(listOf(false, false, true), valid)
    }
}
