// The backend stand-in's identity endpoints: AuthAPI (/users/auth), UsersAPI (/users) and
// AttendanceAPI (/users/attendance).
package server

import com.google.gson.JsonObject
import java.time.Instant
import java.util.Base64

internal val MANAGER_ROLES = listOf("MANAGER", "SUPERVISOR", "SECURITY_COMPANY_MANAGER")

/** Operator actions (assign, abort, approve, …) are for supervisors and managers. */
internal fun Call.requireOperator() {
    if (me.strings("general.roles").none { it in MANAGER_ROLES })
        throw ApiException(403, "FORBIDDEN", "Only supervisors and managers may do this.")
}

/** A stored record of the caller's company, or 404. */
internal fun BackendStandIn.mine(c: Call, collection: String, id: String, companyPath: String): JsonObject =
    store.need(collection, id).takeIf { it.str(companyPath) == null || it.str(companyPath) == c.companyId }
        ?: throw ApiException(404, "NOT_FOUND", "Nothing in $collection has id $id.")

/** Decodes base64 content, 422 when it is not. */
internal fun decode(base64: String?): ByteArray =
    runCatching { Base64.getMimeDecoder().decode(base64!!.substringAfter("base64,")) }.getOrNull()?.takeIf { it.isNotEmpty() }
        ?: throw ApiException(422, "BASE64_INVALID", "The content is not base64.")

internal fun BackendStandIn.authRoutes() {
    post("/users/auth/login", public = true) { c ->
        val body = c.obj()
        val email = body.str("email")
        val user = if (email != null) {
            store.all("users").find { it.str("general.email").equals(email, true) }
                ?.takeIf { store.checkPassword(store.passwords, it.str("general.id")!!, body.str("password")) }
        } else {
            store.all("users").find { it.str("general.employeeId") == body.str("employeeId") &&
                (body.str("securityCompanyId") == null || it.str("general.securityCompanyId") == body.str("securityCompanyId")) }
                ?.takeIf { store.checkPassword(store.pins, it.str("general.id")!!, body.str("password")) }
                ?.also { u -> val site = u.obj("details.assignedSite")
                    if (body.str("siteId") != null && site != null && body.str("siteId") !in listOf(site.str("siteId"), site.str("id")))
                        throw ApiException(401, "WRONG_SITE", "This employee is not assigned to the device's site.") }
        } ?: throw ApiException(401, "INVALID_CREDENTIALS", "The login details are not correct.")
        if (user.bool("details.archived") == true) throw ApiException(401, "ACCOUNT_CLOSED", "This account is closed.")
        if (user.bool("details.verifications.emailVerified") == false)
            throw ApiException(401, "EMAIL_NOT_VERIFIED", "The e-mail address is not verified yet.")
        if (user.str("operational.status") in listOf(null, "NOT_LOGGED_IN")) user.set("operational.status", "AVAILABLE")
        json("user" to user, "token" to store.issueToken(user.str("general.id")!!))
    }
    post("/users/auth/logout") { c ->
        store.tokens.remove(c.bearer)
        c.me.set("operational.status", "NOT_LOGGED_IN")
        null
    }
    // The old token stays valid until it expires, so requests in flight still pass.
    post("/users/auth/renew-token") { c -> json("token" to store.issueToken(c.myId)) }
}

internal fun BackendStandIn.userRoutes() {
    get("/users/users/{id}") { c -> mine(c, "users", c.p("id"), "general.securityCompanyId") }
    get("/users/users") { c ->
        val roles = c.qs("role")
        store.all("users").filter { it.str("general.securityCompanyId") == c.companyId && it.bool("details.archived") != true &&
            (roles.isEmpty() || it.strings("general.roles").any { r -> r in roles }) }.take(c.qInt("limit", 500)).toJson()
    }
    patch("/users/users/{id}") { c ->
        c.requireOperator()
        val user = mine(c, "users", c.p("id"), "general.securityCompanyId")
        merge(user, c.obj().also { it.obj("general")?.remove("id") })
        null
    }
    get("/users/profile") { c -> c.me }
    patch("/users/profile") { c ->
        val body = c.obj()
        listOf("firstName", "lastName", "phoneNumber").forEach { key -> body.at(key)?.let { c.me.set("general.$key", it) } }
        body.obj("settings")?.let { c.me.set("details.settings", it) }
        null
    }
    delete("/users/profile") { c ->
        c.me.set("details.archived", true).set("operational.status", "NOT_LOGGED_IN")
        store.tokens.values.removeIf { it.userId == c.myId }
        null
    }
    patch("/users/photo") { c ->
        val key = "${c.myId}/${Store.newId()}/image"
        store.media[key] = Media(c.myId, decode(c.obj().str("photoBase64")), false)
        c.me.set("general.photoUrl", "${c.base}/media/media/$key")
        null
    }
    post("/users/user-location") { c ->
        c.me.set("operational.location", json("point" to c.obj(), "timestamp" to now()))
        null
    }
    post("/users/signup", public = true) { c ->
        val body = c.obj()
        val email = body.str("email")?.trim()
        if (email.isNullOrEmpty() || !email.contains('@') || body.str("password").isNullOrEmpty())
            throw ApiException(422, "SIGNUP_INVALID", "An e-mail address and a password are needed.")
        if (store.all("users").any { it.str("general.email").equals(email, true) })
            throw ApiException(409, "EMAIL_TAKEN", "An account with this e-mail address exists.")
        val user = store.save("users", json(
            "general" to json("id" to body.str("id"), "firstName" to body.str("firstName"), "lastName" to body.str("lastName"),
                "email" to email, "roles" to listOf("CUSTOMER")),
            "details" to json("verifications" to json("emailVerified" to false), "settings" to json("i18n" to "en")),
            "operational" to json("status" to "NOT_LOGGED_IN")))
        store.passwords[user.str("general.id")!!] = store.hash(body.str("password")!!)
        mail(user, "verify", "Verify your e-mail address")
        null
    }
    post("/users/resend-email-verification", public = true) { c ->
        store.all("users").find { it.str("general.email").equals(c.obj().str("email"), true) }
            ?.takeIf { it.bool("details.verifications.emailVerified") == false }
            ?.let { mail(it, "verify", "Verify your e-mail address") }
        null
    }
    post("/users/forgot-password", public = true) { c ->
        store.all("users").find { it.str("general.email").equals(c.obj().str("email"), true) }
            ?.let { mail(it, "reset", "Reset your password") }
        null
    }
    patch("/users/password") { c ->
        val body = c.obj()
        if (!store.checkPassword(store.passwords, c.myId, body.str("currentPassword")))
            throw ApiException(422, "WRONG_PASSWORD", "The current password is not correct.")
        if (body.str("newPassword").isNullOrBlank()) throw ApiException(422, "PASSWORD_INVALID", "The new password is empty.")
        store.passwords[c.myId] = store.hash(body.str("newPassword")!!)
        null
    }
    // No SMS can be sent from here: the code goes to the caller's inbox.
    post("/users/sms-otp") { c ->
        val phone = c.obj().obj("phoneNumber") ?: throw ApiException(422, "PHONE_MISSING", "A phone number is needed.")
        val code = Store.code()
        store.codes["sms|${c.myId}|${phone.str("prefix")}${phone.str("number")}"] = code
        store.notify(c.myId, "USERS", "SMS", null, "Your verification code", "Your code is $code.")
        null
    }
    patch("/users/verify-phone") { c ->
        val phone = c.obj().obj("phoneNumber") ?: throw ApiException(422, "PHONE_MISSING", "A phone number is needed.")
        val key = "sms|${c.myId}|${phone.str("prefix")}${phone.str("number")}"
        if (store.codes[key] == null || store.codes[key] != c.obj().str("otp"))
            throw ApiException(422, "OTP_INVALID", "The code is not correct.")
        store.codes.remove(key)
        c.me.set("general.phoneNumber", phone).set("details.verifications.phoneVerified", true)
        null
    }
    get("/users/dashboard") { c ->
        val counts = store.all("users").filter { it.str("general.securityCompanyId") == c.companyId && it.bool("details.archived") != true }
            .flatMap { u -> u.strings("general.roles").map { it to (u.str("operational.status") ?: "NOT_LOGGED_IN") } }
            .groupingBy { it }.eachCount()
        json("dashboardItems" to counts.map { (k, n) -> json("count" to n, "role" to k.first, "status" to k.second) })
    }
    get("/users/departments/id-name-map") { c ->
        store.all("departments").filter { it.str("securityCompanyId") == c.companyId }.associate { it.str("id") to it.str("name") }.toJson()
    }
    get("/users/security-companies/{id}/limited", public = true) { c -> store.need("securityCompanies", c.p("id")) }
    get("/users/business-clients") { c ->
        store.all("businessClients").filter { it.str("securityCompanyId") == c.companyId }.toJson()
    }
    // No card processor is reachable: the setup intent is minted and kept here.
    get("/users/stripe/setup-intent") { c ->
        val secret = "seti_${Store.newId().replace("-", "")}_secret_${Store.code()}"
        store.codes["stripe|${c.myId}"] = secret
        // existingCardEnding is the last four characters of whatever payment-method id the PATCH
        // below stored, not digits from a card. With Stripe, a payment method's id is separate
        // from its card's last four digits, which Stripe reports as card.last4.
        json("publishableKey" to store.get("securityCompanies", c.companyId)?.str("paymentPublishableKey"), "clientSecret" to secret,
            "existingCardEnding" to store.codes["card|${c.myId}"]?.takeLast(4))
    }
    patch("/users/stripe/payment-method-id") { c ->
        store.codes["card|${c.myId}"] = c.body?.asString ?: throw ApiException(422, "PAYMENT_METHOD_MISSING", "A payment method id is needed.")
        null
    }
    delete("/users/stripe/payment-method-id") { c -> store.codes.remove("card|${c.myId}"); null }
    attendanceRoutes()
}

/** A mailed link can't be sent from here: its token goes to the user's inbox. */
private fun BackendStandIn.mail(user: JsonObject, purpose: String, title: String) {
    val token = Store.newId()
    store.codes["$purpose|${user.str("general.id")}"] = token
    store.notify(user.str("general.id")!!, "USERS", "EMAIL", null, title, "Your $purpose token is $token.")
}

private fun BackendStandIn.attendanceRoutes() {
    put("/users/attendance/shifts") { c ->
        val shift = c.obj()
        if (shift.str("userId") == null) shift.set("userId", c.myId)
        val activities = shift.objects("activities").onEach { if (it.str("id") == null) it.set("id", Store.newId()) }
            .sortedBy { it.time("activityTime") ?: Instant.MIN }
        shift.set("activities", activities)
        if (shift.str("startTime") == null) shift.set("startTime",
            activities.lastOrNull { it.str("activityType") == "START_SHIFT" }?.str("activityTime") ?: now())
        // The newest activity moves its user's status, as the clock on, break and clock off buttons mean.
        val status = mapOf("START_SHIFT" to "AVAILABLE", "END_BREAK" to "AVAILABLE", "START_BREAK" to "ON_BREAK", "END_SHIFT" to "UNAVAILABLE")
        activities.lastOrNull { it.bool("deleted") != true }?.let { status[it.str("activityType")] }
            ?.let { store.get("users", shift.str("userId"))?.set("operational.status", it) }
        store.save("shifts", shift)
    }
    get("/users/attendance/shifts/{id}") { c -> store.need("shifts", c.p("id")) }
    get("/users/attendance/shifts") { c ->
        val items = store.all("shifts").filter { store.get("users", it.str("userId"))?.str("general.securityCompanyId") == c.companyId }
            .whereEq(c.q("userId"), "userId")
            .overlapping(c.q("fromDate"), c.q("toDate"), "startTime", "startTime")
            .map { shift ->
                val activities = shift.objects("activities").filter { it.bool("deleted") != true }
                val last = activities.lastOrNull()
                val stop = activities.firstOrNull { it.str("activityType") == "END_SHIFT" }?.time("activityTime")
                val start = shift.time("startTime") ?: Instant.now()
                val user = store.get("users", shift.str("userId"))
                json("id" to shift.str("id"), "user" to brief(user), "userId" to shift.str("userId"), "startTime" to shift.str("startTime"),
                    "stopTime" to stop?.let(::iso), "duration" to ((stop ?: Instant.now()).epochSecond - start.epochSecond) / 60,
                    "createdByID" to activities.firstOrNull()?.str("createdById"),
                    "createdBy" to brief(store.get("users", activities.firstOrNull()?.str("createdById"))),
                    "lastActivityType" to (last?.str("activityType") ?: "UNKNOWN"), "lastActivityTime" to last?.str("activityTime"))
            }.search(c.q("search"), "user.general.firstName", "user.general.lastName")
        page(items, c, "startTime:desc")
    }
    patch("/users/attendance/shift-activities/{id}") { c -> merge(activity(c.p("id")), c.obj().also { it.remove("id") }) }
    delete("/users/attendance/shift-activities/{id}") { c ->
        activity(c.p("id")).set("deleted", true).set("deletedById", c.myId)
    }
}

private fun BackendStandIn.activity(id: String): JsonObject =
    store.all("shifts").flatMap { it.objects("activities") }.find { it.str("id") == id }
        ?: throw ApiException(404, "NOT_FOUND", "No shift activity with id $id.")
