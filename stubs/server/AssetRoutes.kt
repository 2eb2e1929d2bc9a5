// The backend stand-in's AssetsAPI (/assets): the asset list, the handover state machine,
// availability, return requests, device heartbeat and phone registration.
package server

import com.google.gson.JsonObject

internal fun BackendStandIn.assetRoutes() {
    get("/assets/assets") { c ->
        val list = store.all("assets").filter { it.str("type.securityCompanyId") == c.companyId }
            .whereEq(c.q("securityCompanyId"), "type.securityCompanyId")
            .whereEq(c.q("assetType"), "type.id", "type.assetTypeId", "type.name")
            .whereIn(c.qs("category"), "type.category")
            .whereIn(c.qs("status"), "currentStatus")
            .archived(c.qBool("includeArchived"), "archived")
            .search(c.q("search"), "name")
        page(list, c)
    }
    get("/assets/assets/{id}") { c -> asset(c) }
    patch("/assets/assets/{id}/handover") { c ->
        val asset = asset(c)
        val body = c.obj()
        val receiver = body.obj("receiver") ?: throw ApiException(422, "RECEIVER_MISSING", "A receiver is needed.")
        when (val state = body.str("state") ?: "RETURNING") {
            "DEPLOYING" -> expect(asset, "AVAILABLE").set("currentAssignee", brief(receiver))
            "RETURNING" -> expect(asset, "IN_USE")
            else -> throw ApiException(422, "STATE_INVALID", "A handover is DEPLOYING or RETURNING, not $state.")
        }.status(body.str("state") ?: "RETURNING", c.myId)
        store.notify(receiver.str("general.id") ?: "", "ASSETS", "ASSIGNED", asset.str("id"), "Asset handover",
            "${c.me.str("general.firstName")} hands ${asset.str("name")} over to you.", c.myId)
        asset
    }
    patch("/assets/assets/{id}/acknowledge-handover") { c ->
        val asset = asset(c)
        val accepted = c.obj().bool("acceptCondition") ?: true
        val holderId = asset.str("currentAssignee.general.id")
        when (asset.str("currentStatus")) {
            "DEPLOYING" -> if (accepted) {
                asset.status("IN_USE", c.myId)
                store.get("users", holderId)?.let { holding(it, asset, true) }
            } else asset.status("AVAILABLE", c.myId).remove("currentAssignee")
            "RETURNING" -> if (accepted) {
                store.get("users", holderId)?.let { holding(it, asset, false) }
                asset.status("AVAILABLE", c.myId).remove("currentAssignee")
            } else asset.status("IN_USE", c.myId)
            else -> throw ApiException(422, "STATE_INVALID", "No handover of this asset is waiting.")
        }
        asset
    }
    patch("/assets/assets/{id}/available") { c ->
        c.requireOperator()
        expect(asset(c), "UNAVAILABLE", "UNREGISTERED").status("AVAILABLE", c.myId)
    }
    patch("/assets/assets/{id}/unavailable") { c ->
        c.requireOperator()
        expect(asset(c), "AVAILABLE").status("UNAVAILABLE", c.myId)
    }
    post("/assets/heartbeat") { c ->
        val asset = c.obj().str("assetId")?.let { store.get("assets", it) }
        json("asset" to asset, "action" to if (asset != null && (asset.bool("archived") == true || asset.str("registered") == null)) "UNREGISTER" else null)
    }
    post("/assets/assets/request-return/{userId}") { c ->
        val body = c.obj()
        val holder = mine(c, "users", c.p("userId"), "general.securityCompanyId")
        store.notify(holder.str("general.id")!!, "ASSETS", "RETURN_REQUESTED", body.str("assetId") ?: body.str("id"), "Asset return requested",
            "${c.me.str("general.firstName")} asks you to return ${body.str("name") ?: "an asset"}.", c.myId)
        null
    }
    // Public: a phone registers before anyone logs in on it. A code works once.
    post("/assets/assets/phones/register", public = true) { c ->
        val assetId = store.phoneRegistrations.remove(c.obj().str("otp"))
            ?: throw ApiException(404, "OTP_UNKNOWN", "No phone registration has this code.")
        store.need("assets", assetId).set("registered", now())
    }
}

private fun BackendStandIn.asset(c: Call) = mine(c, "assets", c.p("id"), "type.securityCompanyId")

private fun expect(asset: JsonObject, vararg states: String): JsonObject =
    asset.takeIf { it.str("currentStatus") in states }
        ?: throw ApiException(422, "STATE_INVALID", "The asset is ${asset.str("currentStatus")}, not ${states.joinToString(" or ")}.")

/** Adds the asset to (or drops it from) the user's operational.assignedAssets. */
private fun holding(user: JsonObject, asset: JsonObject, holds: Boolean) {
    val others = user.objects("operational.assignedAssets").filter { it.str("id") != asset.str("id") }
    user.set("operational.assignedAssets", if (holds) others + asset.deepCopy().also { it.remove("currentAssignee") } else others)
}
