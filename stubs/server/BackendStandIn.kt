// Backend stand-in: a small working replacement, on loopback, for the backend that NetworkServices
// reaches at https://app.example/api/v1/gateway. It serves the endpoints of the app's Retrofit
// interfaces (model/network/*API.kt) under /api/v1/gateway from an in-memory store seeded from a
// JSON file, with the app's wire format: {"data": …} bodies, "meta" paging, APIError bodies and
// bearer tokens. Pushes it cannot send are recorded as messages in the recipient's inbox.
// Start: mvn -q compile exec:java -Dexec.args="8080 stubs/server/seed.json"
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Ends a request with an APIError body: status, code, title, detail and data at top level.
 */
class ApiException(val status: Int, val code: String, val detail: String, val data: Map<String, String>? = null) :
    Exception(detail)

/**
 * A reply with a page of a list and its meta (from, count, total, sort).
 */
class Paged(val items: List<JsonElement>, val meta: JsonObject)

/**
 * A reply that is not JSON: media bytes or a generated PDF.
 */
class Raw(val bytes: ByteArray, val type: String)

/**
 * One request as the handlers see it: path parameters, query parameters (repeated keys kept),
 * the body with its "data" wrapper removed, the caller once authenticated, and the absolute base
 * URL the caller reached, for links the server hands out.
 */
class Call(
    val path: Map<String, String>,
    val query: Map<String, List<String>>,
    val body: JsonElement?,
    val base: String,
    val bearer: String?
) {
    var user: JsonObject? = null

    val me: JsonObject get() = user ?: throw ApiException(401, "UNAUTHORIZED", "A valid token is needed.")
    val myId: String get() = me.str("general.id")!!
    val companyId: String? get() = me.str("general.securityCompanyId")

    fun p(name: String) = path.getValue(name)
    fun q(name: String) = query[name]?.firstOrNull()?.takeIf { it.isNotEmpty() }
    fun qs(name: String) = query[name].orEmpty().filter { it.isNotEmpty() }
    fun qInt(name: String, default: Int) = q(name)?.toIntOrNull() ?: default
    fun qBool(name: String) = q(name)?.toBoolean()

    /** The body as an object; a request without one is refused. */
    fun obj(): JsonObject = body as? JsonObject ?: throw ApiException(400, "BODY_MISSING", "A JSON object in \"data\" is needed.")
}

/**
 * The server: a route table over the JDK's HttpServer, bound to 127.0.0.1.
 */
class BackendStandIn {
    private class Route(val method: String, val parts: List<String>, val public: Boolean, val handler: (Call) -> Any?)

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    lateinit var store: Store
        private set

    init {
        authRoutes()
        userRoutes()
        assetRoutes()
        regionRoutes()
        transportRoutes()
        patrolRoutes()
        distressRoutes()
        eventRoutes()
        taskRoutes()
        notificationRoutes()
    }

    fun get(template: String, public: Boolean = false, handler: (Call) -> Any?) = route("GET", template, public, handler)
    fun post(template: String, public: Boolean = false, handler: (Call) -> Any?) = route("POST", template, public, handler)
    fun put(template: String, public: Boolean = false, handler: (Call) -> Any?) = route("PUT", template, public, handler)
    fun patch(template: String, public: Boolean = false, handler: (Call) -> Any?) = route("PATCH", template, public, handler)
    fun delete(template: String, public: Boolean = false, handler: (Call) -> Any?) = route("DELETE", template, public, handler)

    private fun route(method: String, template: String, public: Boolean, handler: (Call) -> Any?) {
        routes += Route(method, template.split('/').filter { it.isNotEmpty() }, public, handler)
    }

    /**
     * Loads the seed and listens on 127.0.0.1:port (0 picks a free port). Returns the base URL to
     * give NetworkServices, e.g. http://127.0.0.1:8080/api/v1/gateway.
     */
    fun start(port: Int, seedPath: String): String {
        store = Store(File(seedPath))
        val pool = Executors.newFixedThreadPool(4)
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext(PREFIX) { serve(it) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return "http://127.0.0.1:${http.address.port}$PREFIX"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /**
     * The caller of a request with a valid bearer token, or null.
     */
    fun authenticate(bearer: String?): JsonObject? {
        val token = store.tokens[bearer ?: return null] ?: return null
        if (token.expiresAt < System.currentTimeMillis()) return null
        return store.get("users", token.userId)?.takeIf { it.bool("details.archived") != true }
    }

    private fun serve(exchange: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val bytes: ByteArray = try {
            val segments = exchange.requestURI.rawPath.removePrefix(PREFIX).split('/')
                .filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
            val candidates = routes.filter { it.parts.size == segments.size && it.parts.indices.all { i ->
                it.parts[i].startsWith("{") || it.parts[i] == segments[i] } }
            // A literal segment wins over {id}: events/pdf before events/{id}.
            val route = candidates.filter { it.method == exchange.requestMethod }
                .maxByOrNull { r -> r.parts.count { !it.startsWith("{") } }
                ?: throw if (candidates.isEmpty()) ApiException(404, "NOT_FOUND", "No endpoint at ${exchange.requestURI.path}.")
                else ApiException(405, "METHOD_NOT_ALLOWED", "${exchange.requestMethod} is not served here.")
            val params = route.parts.indices.filter { route.parts[it].startsWith("{") }
                .associate { route.parts[it].trim('{', '}') to segments[it] }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val parsed = if (text.isBlank()) null else JsonParser.parseString(text)
            val body = ((parsed as? JsonObject)?.get("data") ?: parsed)?.takeUnless { it.isJsonNull }?.let(::clean)
            val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${server?.address?.port}"
            val call = Call(params, parseQuery(exchange.requestURI.rawQuery), body, "http://$host$PREFIX",
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
            val result = synchronized(store) {
                if (!route.public) call.user = authenticate(call.bearer)
                    ?: throw ApiException(401, "UNAUTHORIZED", "The token is missing, unknown, revoked or expired.")
                route.handler(call)
            }
            when (result) {
                is Raw -> { type = result.type; result.bytes }
                is Paged -> envelope(json("data" to result.items, "meta" to result.meta))
                else -> envelope(json("data" to result))
            }
        } catch (e: Exception) {
            val error = e as? ApiException ?: if (e is JsonSyntaxException || e is IllegalStateException)
                ApiException(400, "BAD_REQUEST", "The body is not the JSON expected: ${e.message}")
            else ApiException(500, "INTERNAL", e.toString())
            status = error.status
            envelope(json("status" to error.status, "code" to error.code, "title" to TITLES[error.status],
                "detail" to error.detail, "data" to error.data))
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun envelope(body: JsonObject) = gson.toJson(body).toByteArray(Charsets.UTF_8)

    private fun parseQuery(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map { it.split('=', limit = 2) }
            .groupBy({ URLDecoder.decode(it[0], Charsets.UTF_8) }, { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) })

    companion object {
        const val PREFIX = "/api/v1/gateway"
        private val TITLES = mapOf(400 to "Bad Request", 401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found",
            405 to "Method Not Allowed", 409 to "Conflict", 422 to "Unprocessable Entity", 500 to "Internal Server Error")
    }
}

/**
 * Starts the stand-in: arguments port (default 8080) and seed file (default stubs/server/seed.json).
 */
fun main(args: Array<String>) {
    val base = BackendStandIn().start(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1) ?: "stubs/server/seed.json")
    println("Backend stand-in at $base (stop with Ctrl-C)")
}
