// The backend stand-in's EventsAPI (/events: the feed, incident reports, their media, assignment
// and the publishing flow, PDFs), MediaAPI (/media) and the generated files it links to (/files).
package server

import com.google.gson.JsonObject

private val MEDIA_TYPES = mapOf("image" to "image/jpeg", "video" to "video/mp4", "audio" to "audio/mp4")

internal fun BackendStandIn.eventRoutes() {
    get("/events/events") { c -> page(feed(c).archived(c.qBool("includeArchived"), "general.archived")
        .whereIn(c.qs("severityRating"), "general.severityRating"), c, "publishing.lastUpdatedAt:desc") }
    get("/events/events/pdf") { c ->
        val events = feed(c).sorted("general.eventStartTime:desc")
        store.file(c.base, pdf("Events (${events.size})", events.flatMap { listOf("", "== ${it.str("general.title")}") + lines(it, zone(c.q("timezone"))) }))
    }
    get("/events/events/{id}/pdf") { c ->
        val event = event(c)
        store.file(c.base, pdf("Event: ${event.str("general.title")}", lines(event, zone(c.q("timezone")))))
    }
    get("/events/events/{id}") { c -> event(c) }
    post("/events/events") { c ->
        val event = c.obj()
        event.set("general.id", null)
        if (event.obj("general.creator") == null) event.set("general.creator", brief(c.me))
        if (event.str("general.securityCompanyId") == null) event.set("general.securityCompanyId", c.companyId)
            .set("general.securityCompanyName", c.me.str("general.securityCompanyName"))
        event.remove("operational")
        event.set("publishing.currentStatus", "DRAFT").set("publishing.statusAudit", null).set("publishing.publishedId", null)
        store.save("events", stamped(c, event.status("DRAFT", c.myId, "publishing.statusAudit", "publishing.currentStatus")))
    }
    // Replaces the event but keeps what the server owns: creator, assignment, approval and publishing state.
    put("/events/events/{id}") { c ->
        val stored = event(c)
        val event = c.obj().set("general.id", stored.str("general.id")).set("general.creator", stored.obj("general.creator"))
            .set("operational", stored.obj("operational")).set("publishing.currentStatus", stored.str("publishing.currentStatus"))
            .set("publishing.statusAudit", stored.at("publishing.statusAudit")).set("publishing.publishedId", stored.str("publishing.publishedId"))
        if (stored.str("publishing.currentStatus") == "PUBLISHED") event.status("UPDATED", c.myId, "publishing.statusAudit", "publishing.currentStatus")
        store.save("events", stamped(c, event))
    }
    // The bytes of one attachment, stored behind the URL the event's media item was given.
    post("/events/events/{id}/media") { c ->
        val event = event(c)
        val url = c.obj().str("url")
        if (url == null || event.objects("details.media").none { it.str("url") == url })
            throw ApiException(422, "MEDIA_UNKNOWN", "The event has no media item with this url.")
        store.media[url.substringAfter("/media/media/")] = Media(c.myId, decode(c.obj().str("base64")), false)
        event
    }
    patch("/events/events/{id}/assign") { c ->
        val event = event(c).set("operational.assignedTo", brief(c.obj()))
        store.notify(c.obj().str("general.id") ?: "", "EVENTS", "ASSIGNED", event.str("general.id"), "Event assigned",
            "${event.str("general.title")} is assigned to you.", c.myId)
        stamped(c, event)
    }
    patch("/events/events/{id}/distribution") { c -> stamped(c, event(c).set("publishing.distribution", c.obj().str("distribution"))) }
    patch("/events/events/{id}/publish/request") { c ->
        val event = event(c).status("READY_FOR_APPROVAL", c.myId, "publishing.statusAudit", "publishing.currentStatus")
        store.notifyRoles(c.companyId, listOf("MANAGER", "SECURITY_COMPANY_MANAGER"), "EVENTS", "NEW", event.str("general.id"),
            "Event for approval", "${event.str("general.title")} waits for approval.")
        stamped(c, event)
    }
    // Approval publishes a snapshot with its own id; publishedId on both copies points at it.
    patch("/events/events/{id}/publish/approve") { c ->
        c.requireOperator()
        val event = event(c).status("PUBLISHED", c.myId, "publishing.statusAudit", "publishing.currentStatus")
            .set("operational.approvedBy", brief(c.me))
        val snapshotId = event.str("publishing.publishedId") ?: Store.newId()
        stamped(c, event.set("publishing.publishedId", snapshotId))
        store.save("events", event.deepCopy().set("general.id", snapshotId))
        event
    }
    patch("/events/events/{id}/publish/reject") { c ->
        c.requireOperator()
        val event = event(c)
        stamped(c, event.status(if (event.str("publishing.publishedId") != null) "UPDATED" else "DRAFT", c.myId,
            "publishing.statusAudit", "publishing.currentStatus"))
    }
    post("/events/events/{id}/flag-inappropriate") { c ->
        store.save("eventFlags", c.obj().set("eventId", event(c).str("general.id")).set("reporterId", c.myId).set("createdAt", now()))
        null
    }
    put("/media/media/{userId}/{mediaId}/{type}") { c ->
        if (c.p("userId") != c.myId) throw ApiException(403, "FORBIDDEN", "Media is uploaded under your own user id.")
        if (c.p("type") !in MEDIA_TYPES) throw ApiException(422, "MEDIA_TYPE_INVALID", "The type is image, video or audio.")
        store.media["${c.p("userId")}/${c.p("mediaId")}/${c.p("type")}"] = Media(c.myId, decode(c.obj().str("base64")), c.obj().bool("isSecure") == true)
        null
    }
    // Public: Glide and MediaPlayer load it without the app's token (secure media needs one).
    get("/media/media/{userId}/{mediaId}/{type}", public = true) { c ->
        val media = store.media["${c.p("userId")}/${c.p("mediaId")}/${c.p("type")}"]
            ?: throw ApiException(404, "NOT_FOUND", "No such media.")
        if (media.isSecure && authenticate(c.bearer) == null) throw ApiException(401, "UNAUTHORIZED", "This media needs a token.")
        Raw(media.bytes, sniff(media.bytes) ?: MEDIA_TYPES[c.p("type")] ?: "application/octet-stream")
    }
    get("/files/{name}", public = true) { c ->
        val file = store.files[c.p("name").removeSuffix(".pdf")]?.takeIf { it.first > System.currentTimeMillis() }
            ?: throw ApiException(404, "NOT_FOUND", "No such file, or it has expired.")
        Raw(file.second, "application/pdf")
    }
}

private fun BackendStandIn.event(c: Call) = mine(c, "events", c.p("id"), "general.securityCompanyId")

/** The company's events with the feed filters both the list and its PDF take. */
private fun BackendStandIn.feed(c: Call): List<JsonObject> {
    val creator = c.q("creatorId")
    val assignee = c.q("assigneeId")
    return store.all("events").filter { it.str("general.securityCompanyId") == c.companyId }
        .whereEq(c.q("regionId"), "general.regionId")
        .whereIn(c.qs("category"), "general.category")
        // Creator and assignee together mean either of them.
        .filter { (creator == null && assignee == null) || it.str("general.creator.general.id") == creator && creator != null ||
            it.str("operational.assignedTo.general.id") == assignee && assignee != null }
        .overlapping(c.q("fromDate"), c.q("toDate"), "general.eventStartTime", "general.eventFinishTime")
        .search(c.q("search"), "general.title", "general.descriptions.publicDescription", "general.descriptions.internalDescription",
            "general.category", "general.type")
}

/** Sets lastUpdatedAt and gives every media item without a URL one under /media, which serves its bytes once posted. */
private fun stamped(c: Call, event: JsonObject): JsonObject {
    val creatorId = event.str("general.creator.general.id") ?: c.myId
    event.objects("details.media").filter { it.str("url") == null }.forEach {
        it.set("url", "${c.base}/media/media/$creatorId/${Store.newId()}/${(it.str("mediaType") ?: "IMAGE").lowercase()}")
    }
    event.objects("details.media").forEach { it.remove("base64") }
    return event.set("publishing.lastUpdatedAt", now())
}

/** The content type from the first bytes, for the formats the app records. */
private fun sniff(b: ByteArray): String? {
    fun at(i: Int, vararg s: Int) = b.size >= i + s.size && s.indices.all { b[i + it].toInt() and 0xff == s[it] }
    return when {
        at(0, 0xff, 0xd8, 0xff) -> "image/jpeg"
        at(0, 0x89, 0x50, 0x4e, 0x47) -> "image/png"
        at(4, 0x66, 0x74, 0x79, 0x70) -> if (at(8, 0x33, 0x67, 0x70)) "video/3gpp" else if (at(8, 0x4d, 0x34, 0x41)) "audio/mp4" else "video/mp4"
        at(0, 0x23, 0x21, 0x41, 0x4d, 0x52) -> "audio/amr"
        at(0, 0x1a, 0x45, 0xdf, 0xa3) -> "video/webm"
        at(0, 0x4f, 0x67, 0x67, 0x53) -> "audio/ogg"
        else -> null
    }
}
