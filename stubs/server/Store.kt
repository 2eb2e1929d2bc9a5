// The backend stand-in's in-memory store (collections of JSON documents loaded from the seed, and
// the server-only tables: credentials, tokens, one-time codes, media, files) and the helpers the
// handlers share: JSON paths, merge, dates, list filters and paging, geometry, PDF and inbox.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Token(val userId: String, val expiresAt: Long)
class Media(val ownerId: String, val bytes: ByteArray, val isSecure: Boolean)

/**
 * Documents by collection and id. Users and events keep their id at general.id, everything else
 * at id. The seed's top-level arrays become collections, except the server-only "credentials"
 * ({userId, password, pin}) and "phoneRegistrations" ({otp, assetId}).
 */
class Store(seedFile: File) {
    private val collections = LinkedHashMap<String, LinkedHashMap<String, JsonObject>>()
    val passwords = HashMap<String, String>()
    val pins = HashMap<String, String>()
    val tokens = HashMap<String, Token>()
    /** One-time codes and mailed tokens by purpose and owner, e.g. "sms|u-1|+44 700". */
    val codes = HashMap<String, String>()
    val phoneRegistrations = HashMap<String, String>()
    /** Media bytes by "userId/mediaId/type", the tail of the URL they are served at. */
    val media = HashMap<String, Media>()
    val files = HashMap<String, Pair<Long, ByteArray>>()

    init {
        val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
        for ((name, value) in seed.entrySet()) for (item in value.asJsonArray.map { it.asJsonObject }) when (name) {
            "credentials" -> {
                item.str("password")?.let { passwords[item.str("userId")!!] = hash(it) }
                item.str("pin")?.let { pins[item.str("userId")!!] = hash(it) }
            }
            "phoneRegistrations" -> phoneRegistrations[item.str("otp")!!] = item.str("assetId")!!
            else -> save(name, item)
        }
    }

    private fun idPath(collection: String) = if (collection == "users" || collection == "events") "general.id" else "id"

    fun all(collection: String): List<JsonObject> = collections[collection]?.values?.toList().orEmpty()
    fun get(collection: String, id: String?): JsonObject? = collections[collection]?.get(id)
    fun need(collection: String, id: String): JsonObject =
        get(collection, id) ?: throw ApiException(404, "NOT_FOUND", "Nothing in $collection has id $id.")

    /** Stores a cleaned copy (a new id when it has none) and returns the stored document. */
    fun save(collection: String, doc: JsonObject): JsonObject {
        val stored = clean(doc) as JsonObject
        val id = stored.str(idPath(collection)) ?: newId().also { stored.set(idPath(collection), it) }
        collections.getOrPut(collection) { LinkedHashMap() }[id] = stored
        return stored
    }

    fun remove(collection: String, id: String) = collections[collection]?.remove(id)

    fun checkPassword(table: Map<String, String>, userId: String, given: String?): Boolean {
        val (salt, expected) = table[userId]?.split(':') ?: return false
        return given != null && hash(given, Base64.getDecoder().decode(salt)).split(':')[1] == expected
    }

    fun hash(secret: String, salt: ByteArray = ByteArray(16).also { random.nextBytes(it) }): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(secret.toCharArray(), salt, 10_000, 256)).encoded
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key)
    }

    fun issueToken(userId: String): String {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        tokens[token] = Token(userId, System.currentTimeMillis() + TOKEN_LIFETIME)
        return token
    }

    /**
     * Stands in for a push: records the message in the recipient's inbox (GET notification/messages).
     */
    fun notify(recipientId: String, service: String, type: String, objectId: String?, title: String, body: String,
               senderId: String? = null) = save("messages", json("recipientId" to recipientId, "senderId" to senderId,
        "title" to title, "body" to body, "service" to service, "objectId" to objectId, "notificationType" to type,
        "priority" to if (type == "DIRECT_MESSAGE") "M" else "H", "createdAt" to now(), "sentAt" to now()))

    /** Notifies every active user of the company who holds one of the roles. */
    fun notifyRoles(companyId: String?, roles: List<String>, service: String, type: String, objectId: String?, title: String, body: String) =
        all("users").filter { it.str("general.securityCompanyId") == companyId && it.bool("details.archived") != true &&
            it.strings("general.roles").any { r -> r in roles } }
            .forEach { notify(it.str("general.id")!!, service, type, objectId, title, body) }

    /** Keeps a generated file and returns the URL that serves it without a token. */
    fun file(base: String, bytes: ByteArray): JsonObject {
        val now = System.currentTimeMillis()
        files.entries.removeIf { it.value.first < now }
        val id = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })
        files[id] = (now + FILE_LIFETIME) to bytes
        return json("url" to "$base/files/$id.pdf")
    }

    companion object {
        private val random = SecureRandom()
        private const val TOKEN_LIFETIME = 7L * 24 * 3600 * 1000
        private const val FILE_LIFETIME = 24L * 3600 * 1000
        fun newId(): String = UUID.randomUUID().toString()
        fun code(): String = (random.nextInt(900_000) + 100_000).toString()
    }
}

// ---- JSON -------------------------------------------------------------------------------------

fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> if (v != null) add(k, v.toJson()) } }

fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull.INSTANCE
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Enum<*> -> JsonPrimitive(name)
    is Map<*, *> -> JsonObject().also { o -> forEach { (k, v) -> if (v != null) o.add(k.toString(), v.toJson()) } }
    is Iterable<*> -> JsonArray().also { a -> forEach { a.add(it.toJson()) } }
    else -> error("Not JSON: $this")
}

/** The element at a dotted path ("general.creator.general.id"), or null. */
fun JsonElement?.at(path: String): JsonElement? = path.split('.').fold(this) { e, key -> (e as? JsonObject)?.get(key) }
    ?.takeUnless { it.isJsonNull }

fun JsonElement?.str(path: String): String? = (at(path) as? JsonPrimitive)?.asString
fun JsonElement?.bool(path: String): Boolean? = (at(path) as? JsonPrimitive)?.let { if (it.isBoolean) it.asBoolean else it.asString.toBoolean() }
fun JsonElement?.num(path: String): Double? = (at(path) as? JsonPrimitive)?.takeIf { it.isNumber }?.asDouble
fun JsonElement?.obj(path: String): JsonObject? = at(path) as? JsonObject
fun JsonElement?.list(path: String): List<JsonElement> = (at(path) as? JsonArray)?.toList().orEmpty()
fun JsonElement?.objects(path: String): List<JsonObject> = list(path).filterIsInstance<JsonObject>()
fun JsonElement?.strings(path: String): List<String> = list(path).mapNotNull { (it as? JsonPrimitive)?.asString }

/** Sets (or with null removes) the value at a dotted path, making the objects on the way. */
fun JsonObject.set(path: String, value: Any?): JsonObject {
    val keys = path.split('.')
    val parent = keys.dropLast(1).fold(this) { o, key -> o.obj(key) ?: JsonObject().also { o.add(key, it) } }
    if (value == null) parent.remove(keys.last()) else parent.add(keys.last(), value.toJson())
    return this
}

/** A copy without nulls and without the client-only keys that start with "_". */
fun clean(e: JsonElement): JsonElement = when (e) {
    is JsonObject -> JsonObject().also { o -> e.entrySet().forEach { (k, v) -> if (!v.isJsonNull && !k.startsWith("_")) o.add(k, clean(v)) } }
    is JsonArray -> JsonArray().also { a -> e.forEach { if (!it.isJsonNull) a.add(clean(it)) } }
    else -> e
}

/** Deep merge of a sparse update: "UNSET" removes a field, nested objects merge, anything else replaces. */
fun merge(target: JsonObject, patch: JsonObject): JsonObject {
    for ((key, value) in patch.entrySet()) when {
        value is JsonPrimitive && value.isString && value.asString == "UNSET" -> target.remove(key)
        value is JsonObject && target.get(key) is JsonObject -> merge(target.getAsJsonObject(key), value)
        else -> target.add(key, value.deepCopy())
    }
    return target
}

/** A user as embedded in other records: without the assets it holds, which embed users in turn. */
fun brief(user: JsonObject?): JsonObject? = user?.deepCopy()?.also { it.obj("operational")?.remove("assignedAssets") }

// ---- Dates ------------------------------------------------------------------------------------

private val WIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun now(): String = WIRE.format(Instant.now())
fun iso(instant: Instant): String = WIRE.format(instant)
fun instant(text: String?): Instant? = text?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
fun JsonElement?.time(path: String): Instant? = instant(str(path))
fun zone(id: String?): ZoneId = runCatching { ZoneId.of(id) }.getOrDefault(ZoneOffset.UTC)

/** Adds a {timestamp, status, userId} entry at the head of statusAudit and sets the current status. */
fun JsonObject.status(status: String, userId: String?, auditPath: String = "statusAudit", currentPath: String = "currentStatus"): JsonObject {
    val audit = JsonArray().also { it.add(json("timestamp" to now(), "status" to status, "userId" to userId)); list(auditPath).forEach(it::add) }
    set(auditPath, audit).set(currentPath, status)
    if (currentPath == "currentStatus") set("currentStatusTimestamp", now())
    return this
}

// ---- Lists ------------------------------------------------------------------------------------

fun List<JsonObject>.whereEq(value: String?, vararg paths: String) =
    if (value == null) this else filter { o -> paths.any { o.str(it) == value } }

fun List<JsonObject>.whereIn(values: List<String>, path: String) =
    if (values.isEmpty()) this else filter { it.str(path) in values }

/** includeArchived: absent leaves the list, false drops archived ones, true keeps all. */
fun List<JsonObject>.archived(include: Boolean?, path: String) =
    if (include != false) this else filter { it.bool(path) != true }

fun List<JsonObject>.search(needle: String?, vararg paths: String) =
    if (needle.isNullOrBlank()) this else filter { o -> paths.any { o.str(it)?.contains(needle, true) == true } }

/** Keeps the records whose [start, end] overlaps [from, to]; a missing end counts as open. */
fun List<JsonObject>.overlapping(from: String?, to: String?, startPath: String, endPath: String): List<JsonObject> {
    val lo = instant(from) ?: Instant.MIN
    val hi = instant(to) ?: Instant.MAX
    return filter { o ->
        val start = o.time(startPath) ?: o.time(endPath) ?: return@filter from == null && to == null
        val end = o.time(endPath) ?: Instant.MAX
        !start.isAfter(hi) && !end.isBefore(lo)
    }
}

/** Sorts by "path:asc" or "path:desc"; dates and numbers compare as such, absent values last. */
fun List<JsonObject>.sorted(sort: String?): List<JsonObject> {
    val (path, dir) = (sort ?: return this).split(':').let { it[0] to it.getOrElse(1) { "asc" } }
    val key = { o: JsonObject -> o.num(path)?.let { "%020.6f".format(it) } ?: o.time(path)?.let(::iso) ?: o.str(path) }
    val present = filter { key(it) != null }.sortedBy { key(it) }
    return (if (dir == "desc") present.reversed() else present) + filter { key(it) == null }
}

/** Sorts with the "sort" parameter (or the default) and cuts the page asked for by from and limit. */
fun page(list: List<JsonElement>, c: Call, defaultSort: String? = null, defaultLimit: Int = 20): Paged {
    val sort = c.q("sort") ?: defaultSort
    val sorted = if (list.all { it is JsonObject }) list.map { it as JsonObject }.sorted(sort) else list
    val from = c.qInt("from", 0).coerceAtLeast(0)
    val items = sorted.drop(from).take(c.qInt("limit", defaultLimit).coerceAtLeast(0))
    return Paged(items, json("from" to from, "count" to items.size, "total" to list.size, "sort" to sort))
}

// ---- Geometry ---------------------------------------------------------------------------------

/** Great-circle distance in metres between two Points ({latitude, longitude}). */
fun distance(a: JsonElement?, b: JsonElement?): Double {
    val (lat1, lng1) = Math.toRadians(a.num("latitude") ?: 0.0) to Math.toRadians(a.num("longitude") ?: 0.0)
    val (lat2, lng2) = Math.toRadians(b.num("latitude") ?: 0.0) to Math.toRadians(b.num("longitude") ?: 0.0)
    val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(h))
}

/** Ray casting over a polygon's points. */
fun inside(polygon: List<JsonObject>, lat: Double, lng: Double): Boolean {
    var inside = false
    for (i in polygon.indices) {
        val a = polygon[i]
        val b = polygon[(i + polygon.size - 1) % polygon.size]
        val (ay, ax, by, bx) = listOf(a.num("latitude")!!, a.num("longitude")!!, b.num("latitude")!!, b.num("longitude")!!)
        if ((ay > lat) != (by > lat) && lng < (bx - ax) * (lat - ay) / (by - ay) + ax) inside = !inside
    }
    return inside
}

/** Walking pace the app itself assumes for estimates, in metres per minute. */
const val METRES_PER_MINUTE = 83.3

// ---- PDF --------------------------------------------------------------------------------------

/**
 * A minimal PDF (Helvetica, A4, 60 lines a page) with a title and the given lines.
 */
fun pdf(title: String, lines: List<String>): ByteArray {
    val text = listOf(title, "") + lines.flatMap { it.chunked(95) }
    val pages = text.chunked(60)
    val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    val kids = pages.map { lines ->
        val stream = lines.joinToString("\n", "BT /F1 10 Tf 12 TL 40 800 Td\n", "\nET") { line ->
            "(" + line.map { if (it.code in 32..126) it else '?' }.joinToString("")
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") '"
        }
        objects += "<< /Length ${stream.length} >>\nstream\n$stream\nendstream"
        objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size} 0 R >>"
        "${objects.size} 0 R"
    }
    objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
    val out = ByteArrayOutputStream()
    val offsets = mutableListOf<Int>()
    out.write("%PDF-1.4\n".toByteArray())
    objects.forEachIndexed { i, o -> offsets += out.size(); out.write("${i + 1} 0 obj\n$o\nendobj\n".toByteArray()) }
    val xref = out.size()
    out.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
        "trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
    return out.toByteArray()
}

/** A record as "path: value" lines, dates shown in the given time zone. */
fun lines(record: JsonElement, zone: ZoneId, prefix: String = ""): List<String> = when (record) {
    is JsonObject -> record.entrySet().flatMap { (k, v) -> lines(v, zone, if (prefix.isEmpty()) k else "$prefix.$k") }
    is JsonArray -> record.flatMapIndexed { i, v -> lines(v, zone, "$prefix[$i]") }
    else -> {
        val value = record.asString
        val shown = instant(value)?.atZone(zone)?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z")) ?: value
        if (value.length > 200 && prefix.contains("base64", true)) emptyList() else listOf("$prefix: $shown")
    }
}
