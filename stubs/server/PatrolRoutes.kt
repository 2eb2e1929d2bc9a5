// The backend stand-in's PatrolAPI (/patrols: definitions, patrols, start by QR code, abort,
// assign, dashboard) and DistressAPI (/distress: SOS calls, tracking and responder steps).
package server

import com.google.gson.JsonObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId

private val INTERVAL_MINUTES = mapOf("HOUR_HALF" to 30, "HOUR_ONE" to 60, "HOUR_TWO" to 120, "HOUR_THREE" to 180,
    "HOUR_FOUR" to 240, "HOUR_EIGHT" to 480, "HOUR_TWELVE" to 720, "HOUR_TWENTY_FOUR" to 1440)

internal fun BackendStandIn.patrolRoutes() {
    get("/patrols/patrols/definitions") { c ->
        definitions(c).archived(c.qBool("includeArchived"), "archived").take(c.qInt("limit", 500)).toJson()
    }
    get("/patrols/patrols/definitions/{id}") { c -> mine(c, "patrolDefinitions", c.p("id"), "securityCompanyId") }
    put("/patrols/patrols/definitions/{id}") { c ->
        c.requireOperator()
        mine(c, "patrolDefinitions", c.p("id"), "securityCompanyId")
        saveDefinition(c, c.obj().set("id", c.p("id")))
    }
    post("/patrols/patrols/definitions") { c ->
        c.requireOperator()
        saveDefinition(c, c.obj().set("id", null))
    }
    // One item a scheduled definition and day: runs planned by the schedule, and patrols of it resolved that day.
    get("/patrols/dashboard") { c ->
        val from = instant(c.q("fromDate")) ?: throw ApiException(422, "DATE_MISSING", "fromDate is needed.")
        val to = instant(c.q("toDate")) ?: from
        val items = definitions(c).filter { it.bool("archived") != true && it.obj("schedule") != null }.flatMap { d ->
            val zone = zone(d.str("timezone"))
            val days = d.strings("schedule.days").ifEmpty { DayOfWeek.values().map { it.name.take(3) } }
            generateSequence(from.atZone(zone).toLocalDate()) { it.plusDays(1) }.takeWhile { !it.isAfter(to.atZone(zone).toLocalDate()) }
                .filter { it.dayOfWeek.name.take(3) in days }.map { day -> json("itemName" to d.str("definitionName"),
                    "date" to iso(day.atStartOfDay(zone).toInstant()), "scheduledCount" to runs(d),
                    "count" to resolvedOn(d.str("id"), day, zone)) }.toList()
        }
        json("fromDate" to iso(from), "toDate" to iso(to), "dashboardItems" to items)
    }
    get("/patrols/patrols") { c ->
        val since = instant(c.q("fromDate"))
        store.all("patrols").filter { it.str("patroller.general.securityCompanyId") == c.companyId }
            .whereEq(c.q("status"), "currentStatus")
            .filter { since == null || it.str("currentStatus") in listOf("NEW", "IN_PROGRESS") || it.time("currentStatusTimestamp")?.isBefore(since) == false }
            .sorted("currentStatusTimestamp:desc").take(c.qInt("limit", 500))
            .map { p -> if (c.qBool("withLocations") == false) p.deepCopy().apply { remove("locations") } else p }.toJson()
    }
    get("/patrols/patrols/{id}") { c -> patrol(c) }
    // Upsert: progress after each scan and the finished patrol; the server keeps its own audit entries.
    post("/patrols/patrols") { c ->
        val patrol = c.obj()
        val stored = patrol.str("id")?.let { store.get("patrols", it) }
        if (stored != null) {
            if (stored.str("patroller.general.id") != c.myId) c.requireOperator()
            val audit = (patrol.objects("statusAudit") + stored.objects("statusAudit"))
                .distinctBy { it.str("timestamp") + it.str("status") }.sortedByDescending { it.time("timestamp") }
            patrol.set("statusAudit", audit)
        }
        if (patrol.obj("patroller") == null) patrol.set("patroller", brief(c.me))
        patrol.set("currentStatus", patrol.str("currentStatus") ?: patrol.objects("statusAudit").firstOrNull()?.str("status") ?: "IN_PROGRESS")
            .set("currentStatusTimestamp", patrol.objects("statusAudit").firstOrNull()?.str("timestamp") ?: now())
        val saved = store.save("patrols", patrol)
        if (saved.str("currentStatus")?.startsWith("RESOLVED") == true && stored?.str("currentStatus") != saved.str("currentStatus"))
            store.notifyRoles(c.companyId, MANAGER_ROLES, "PATROL", "PATROL_COMPLETED", saved.str("id"), "Patrol finished",
                "${saved.str("patrolDefinition.definitionName")}: ${saved.str("currentStatus")}")
        saved
    }
    post("/patrols/patrols/start-patrol") { c ->
        val body = c.obj()
        val qr = body.str("firstLocation.qrCode")
        val definition = definitions(c).find { it.bool("archived") != true && it.str("firstLocation.qrCode") == qr }
            ?: throw ApiException(422, "QR_CODE_INVALID", "No patrol starts with this code.", mapOf("qrCode" to (qr ?: "")))
        val patroller = store.get("users", body.str("patroller.general.id")) ?: c.me
        val service = if (definition.bool("isMultiSite") == true) "PATROL_MULTISITE" else "PATROL_SINGLE_SITE"
        if (service !in patroller.strings("details.services"))
            throw ApiException(422, "PATROLLER_MISSING_SERVICE", "The patroller does not offer $service.")
        val site = definition.str("site.id")?.let { store.get("sites", it) }
        if (site != null && "GUARD" in patroller.strings("general.roles") && patroller.str("details.assignedSite.id") != site.str("id"))
            throw ApiException(422, "PATROLLER_INCORRECT_SITE", "The patroller is not assigned to ${site.str("name")}.")
        if (site?.bool("inductionRequired") == true && site.str("id") !in patroller.strings("details.inductedSiteIds"))
            throw ApiException(422, "PATROLLER_NO_INDUCTION", "The patroller has no induction for ${site.str("name")}.")
        val first = json("definedLocation" to definition.obj("firstLocation"), "timestamp" to (body.str("firstLocation.timestamp") ?: now()),
            "userPoint" to body.obj("firstLocation.userPoint"), "taskSuccessful" to true)
        val patrol = json("patrolDefinition" to definition, "patroller" to brief(patroller), "firstLocation" to first,
            "locations" to definition.objects("locations").map { json("definedLocation" to it, "taskId" to it.str("taskId")) })
        val saved = store.save("patrols", patrol.status("IN_PROGRESS", c.myId))
        store.notifyRoles(c.companyId, MANAGER_ROLES, "PATROL", "PATROL_STARTED", saved.str("id"), "Patrol started",
            "${patroller.str("general.firstName")} started ${definition.str("definitionName")}.")
        saved
    }
    patch("/patrols/patrols/{id}/abort") { c ->
        val patrol = patrol(c)
        if (patrol.str("patroller.general.id") != c.myId) c.requireOperator()
        if (patrol.str("currentStatus")?.startsWith("RESOLVED") == true) throw ApiException(422, "PATROL_RESOLVED", "This patrol is over.")
        patrol.status("RESOLVED_ABORTED", c.myId)
    }
    post("/patrols/patrols/assign") { c ->
        c.requireOperator()
        val body = c.obj()
        val definition = mine(c, "patrolDefinitions", body.str("patrolDefinition.id") ?: "", "securityCompanyId")
        val patroller = mine(c, "users", body.str("patroller.general.id") ?: "", "general.securityCompanyId")
        store.notify(patroller.str("general.id")!!, "PATROL", "PATROL_START", definition.str("id"), "Patrol requested",
            "Please start ${definition.str("definitionName")}.", c.myId)
        null
    }
}

private fun BackendStandIn.definitions(c: Call) = store.all("patrolDefinitions").filter { it.str("securityCompanyId") == c.companyId }

private fun BackendStandIn.patrol(c: Call) = store.need("patrols", c.p("id"))
    .takeIf { it.str("patroller.general.securityCompanyId") == c.companyId } ?: throw ApiException(404, "NOT_FOUND", "No patrol ${c.p("id")}.")

private fun BackendStandIn.saveDefinition(c: Call, definition: JsonObject): JsonObject {
    definition.set("securityCompanyId", c.companyId).set("securityCompanyName", c.me.str("general.securityCompanyName"))
        .set("numCheckpoints", (listOfNotNull(definition.obj("firstLocation")) + definition.objects("locations"))
            .count { it.bool("point.isWaypoint") != true })
    return store.save("patrolDefinitions", definition)
}

/** Runs a day: from startTime to endTime (in 5-minute units) every interval. */
private fun runs(definition: JsonObject): Int {
    val start = definition.num("schedule.startTime")?.toInt() ?: 0
    val end = definition.num("schedule.endTime")?.toInt() ?: 287
    val every = INTERVAL_MINUTES[definition.str("schedule.interval")] ?: return 1
    return ((end - start) * 5 / every + 1).coerceAtLeast(1)
}

private fun BackendStandIn.resolvedOn(definitionId: String?, day: LocalDate, zone: ZoneId) =
    store.all("patrols").count { p -> p.str("patrolDefinition.id") == definitionId && p.str("currentStatus")?.startsWith("RESOLVED") == true &&
        p.time("currentStatusTimestamp")?.atZone(zone)?.toLocalDate() == day }

internal fun BackendStandIn.distressRoutes() {
    post("/distress/distresses") { c ->
        val distressee = brief(c.obj())!!.also { if (it.str("general.id") == null) it.set("general", c.me.obj("general")) }
        val distress = json("distressee" to distressee, "ref" to "D-" + Store.code()).status("NEW", c.myId)
        val saved = store.save("distresses", distress.set("securityCompanyId", distressee.str("general.securityCompanyId") ?: c.companyId)
            .set("regionId", distressee.str("general.regionId") ?: c.me.str("general.regionId")))
        store.notifyRoles(saved.str("securityCompanyId"), MANAGER_ROLES + "RESPONDER", "DISTRESS", "NEW", saved.str("id"), "Emergency",
            "${distressee.str("general.firstName")} needs help (${saved.str("ref")}).")
        saved
    }
    post("/distress/distresses/{id}/user-location") { c ->
        val distress = distress(c)
        val side = when (c.myId) {
            distress.str("distressee.general.id") -> "distressee"
            distress.str("responder.general.id") -> "responder"
            else -> throw ApiException(404, "NOT_INVOLVED", "You are not part of this emergency.")
        }
        distress.set("$side.operational.location", json("point" to c.obj(), "timestamp" to now()))
        eta(distress)
    }
    get("/distress/distresses/{id}") { c -> distress(c) }
    get("/distress/distresses") { c ->
        store.all("distresses").filter { it.str("securityCompanyId") == c.companyId }
            .whereEq(c.q("regionId"), "regionId").whereEq(c.q("securityCompanyId"), "securityCompanyId")
            .filter { c.qBool("includeResolved") == true || it.str("currentStatus")?.startsWith("RESOLVED") != true }
            .sorted("currentStatusTimestamp:desc").toJson()
    }
    get("/distress/distresses/mine") { c ->
        store.all("distresses").filter { c.myId in listOf(it.str("distressee.general.id"), it.str("responder.general.id")) }
            .sorted(c.q("sort") ?: "currentStatusTimestamp:desc").toJson()
    }
    patch("/distress/distresses/{id}/status") { c ->
        val distress = open(distress(c))
        val status = c.obj().str("status") ?: throw ApiException(422, "STATUS_MISSING", "A status is needed.")
        if (status == "NEW") distress.remove("responder")
        else c.obj().obj("point")?.let { distress.set("responder.operational.location", json("point" to it, "timestamp" to now())) }
        eta(distress).status(status, c.myId)
        if (status == "IN_PROGRESS_SAFE_ON_SITE") store.notifyRoles(distress.str("securityCompanyId"), MANAGER_ROLES, "DISTRESS",
            "SAFE_ON_SITE", distress.str("id"), "Safe on site", "${distress.str("ref")}: the responder is safe on site.")
        distress
    }
    patch("/distress/distresses/{id}/assign") { c ->
        c.requireOperator()
        val distress = open(distress(c))
        eta(distress.set("responder", brief(c.obj())).status("NEW_ASSIGNED", c.myId))
        store.notify(c.obj().str("general.id") ?: "", "DISTRESS", "ASSIGNED", distress.str("id"), "Emergency assigned",
            "Please respond to ${distress.str("ref")}.", c.myId)
        distress
    }
    patch("/distress/distresses/{id}/accept") { c ->
        val distress = open(distress(c))
        distress.str("responder.general.id")?.takeIf { it != c.myId }?.let { throw ApiException(403, "DISTRESS_TAKEN", "Another responder has this emergency.") }
        eta(distress.set("responder", brief(c.obj()).also { if (it?.str("general.id") == null) it?.set("general", c.me.obj("general")) }))
            .status("IN_PROGRESS_EN_ROUTE", c.myId)
    }
    patch("/distress/distresses/{id}/abort") { c ->
        c.requireOperator()
        open(distress(c)).status("RESOLVED_ABORTED", c.myId)
        null
    }
}

private fun BackendStandIn.distress(c: Call) = mine(c, "distresses", c.p("id"), "securityCompanyId")

private fun open(distress: JsonObject) = distress.takeIf { it.str("currentStatus")?.startsWith("RESOLVED") != true }
    ?: throw ApiException(422, "DISTRESS_RESOLVED", "This emergency is over.")

/** Straight-line distance between the two parties and the time at the app's own pace. */
private fun eta(distress: JsonObject): JsonObject {
    val a = distress.obj("distressee.operational.location.point")
    val b = distress.obj("responder.operational.location.point")
    if (a == null || b == null) return distress
    val metres = distance(a, b)
    return distress.set("estimatedDistance", metres).set("estimatedTime", (metres / METRES_PER_MINUTE).toLong())
}
