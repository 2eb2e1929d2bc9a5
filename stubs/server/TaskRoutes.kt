// The backend stand-in's TasksAPI (/tasks: the offline-first task sync, types, overview, PDFs,
// dashboard) and NotificationAPI (/notification: the inbox, direct messages, push tokens).
package server

import com.google.gson.JsonObject
import java.time.temporal.ChronoUnit

internal fun BackendStandIn.taskRoutes() {
    get("/tasks/tasks") { c ->
        json("tasks" to tasks(c).filter { it.bool("archived") != true },
            "joins" to store.all("joins").filter { it.str("securityCompanyId") == c.companyId },
            "surfaces" to store.all("surfaces").filter { it.str("securityCompanyId") == c.companyId })
    }
    // Merges each item by id in the order sent ("UNSET" clears a field; a task stays unarchived unless told) and returns the merged versions.
    put("/tasks/tasks") { c ->
        val payload = c.obj()
        val reply = JsonObject()
        for (part in listOf("tasks", "joins", "surfaces")) {
            val merged = LinkedHashMap<String, JsonObject>()
            for (item in payload.objects(part)) {
                val id = item.str("id") ?: continue
                val stored = store.get(part, id)?.takeIf { it.str("securityCompanyId") == c.companyId }
                val before = stored?.str("assigneeId")
                val result = merge(stored ?: json("securityCompanyId" to c.companyId), item)
                if (part == "tasks" && !result.has("archived")) result.set("archived", false)
                merged[id] = store.save(part, result)
                val assignee = result.str("assigneeId")
                if (part == "tasks" && assignee != null && assignee != before && assignee != c.myId)
                    store.notify(assignee, "TASKS", "ASSIGNED", id, "Task assigned", "${result.str("name")} is assigned to you.", c.myId)
            }
            reply.add(part, merged.values.toList().toJson())
        }
        reply
    }
    get("/tasks/tasks/types") { c -> store.all("taskTypes").filter { it.str("securityCompanyId") == c.companyId }.toJson() }
    get("/tasks/tasks/overview") { c -> page(filtered(c).filter { it.bool("isTemplate") != true && it.bool("archived") != true }
        .whereIn(c.qs("assetId"), "assetId").whereEq(c.q("taskType"), "taskTypeID"), c, "schedule.startAfter:desc") }
    get("/tasks/tasks/reporting/pdf") { c ->
        val tasks = filtered(c).filter { it.bool("isTemplate") != true }.sorted("schedule.startAfter:desc")
        store.file(c.base, pdf("Tasks (${tasks.size})", tasks.flatMap { listOf("", "== ${it.str("name")}") + lines(it, zone(c.q("timezone"))) }))
    }
    get("/tasks/tasks/{id}/pdf") { c ->
        val task = tasks(c).find { it.str("id") == c.p("id") } ?: throw ApiException(404, "NOT_FOUND", "No task ${c.p("id")}.")
        store.file(c.base, pdf("Task: ${task.str("name")}", lines(task, zone(c.q("timezone")))))
    }
    // One item a task of the category scheduled in the range: count 1 once it is resolved.
    get("/tasks/dashboard") { c ->
        val items = tasks(c).filter { it.bool("isTemplate") != true && it.bool("archived") != true }
            .filter { c.q("taskCategory") == null || it.str("taskCategory").equals(c.q("taskCategory"), true) }
            .overlapping(c.q("fromDate")?.let { day(it, false) }, c.q("toDate")?.let { day(it, true) }, "schedule.startAfter", "schedule.finishBefore")
            .map { json("itemName" to it.str("name"), "date" to it.str("schedule.startAfter"), "scheduledCount" to 1,
                "count" to if (it.str("status")?.startsWith("RESOLVED") == true) 1 else 0, "severityRating" to it.str("severityRating")) }
        json("fromDate" to c.q("fromDate"), "toDate" to c.q("toDate"), "dashboardItems" to items)
    }
}

private fun BackendStandIn.tasks(c: Call) = store.all("tasks").filter { it.str("securityCompanyId") == c.companyId }

/** The filters the overview and the report share. */
private fun BackendStandIn.filtered(c: Call) = tasks(c)
    .whereEq(c.q("assigneeId"), "assigneeId")
    .whereIn(c.qs("businessClientId"), "businessClientId")
    .whereIn(c.qs("status"), "status")
    .overlapping(c.q("fromDate"), c.q("toDate"), "schedule.startAfter", "schedule.finishBefore")
    .search(c.q("search"), "name")

/** The start of the UTC day of a date, or with end its last second. */
private fun day(text: String, end: Boolean) = instant(text)?.truncatedTo(ChronoUnit.DAYS)?.let { iso(if (end) it.plusSeconds(86_399) else it) }

internal fun BackendStandIn.notificationRoutes() {
    get("/notification/messages") { c ->
        val participants = c.qs("participantIds")
        val list = store.all("messages").filter { c.myId in listOf(it.str("senderId"), it.str("recipientId")) }
            .whereEq(c.q("recipientId"), "recipientId").whereEq(c.q("senderId"), "senderId")
            .filter { participants.isEmpty() || it.str("senderId") in participants || it.str("recipientId") in participants }
            .filter { c.qBool("includeAcknowledged") != false || it.str("acknowledgedAt") == null }
            .overlapping(c.q("fromDate"), c.q("toDate"), "createdAt", "createdAt")
            .search(c.q("search"), "title", "body")
        page(list, c, "createdAt:desc", 500)
    }
    post("/notification/messages") { c ->
        val body = c.obj()
        val recipients = body.strings("recipientIds")
        if (recipients.isEmpty()) throw ApiException(422, "RECIPIENTS_MISSING", "A message needs at least one recipient.")
        recipients.forEach { mine(c, "users", it, "general.securityCompanyId") }
        recipients.forEach { store.notify(it, body.str("service") ?: "NOTIFICATION", "DIRECT_MESSAGE", body.str("objectId"),
            body.str("title") ?: "", body.str("body") ?: "", c.myId).apply { body.str("priority")?.let { p -> set("priority", p) } } }
        null
    }
    post("/notification/acknowledge") { c ->
        val message = store.need("messages", c.obj().str("messageId") ?: "")
        if (message.str("recipientId") != c.myId) throw ApiException(403, "FORBIDDEN", "Only the recipient acknowledges a message.")
        message.set("acknowledgedAt", c.obj().str("timestamp") ?: now())
        null
    }
    post("/notification/push-token") { c ->
        val body = c.obj()
        store.save("pushTokens", body.set("id", body.str("token") ?: throw ApiException(422, "TOKEN_MISSING", "A token is needed."))
            .set("userId", c.myId).set("updatedAt", now()))
        null
    }
}
