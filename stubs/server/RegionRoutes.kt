// The backend stand-in's RegionsAPI (/regions: regions, geocoding from stored places and sites,
// routes, sites and visitors) and TransportAPI (/transport: trips and their status changes).
package server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private val ROUTE_KEY = SecretKeySpec(Store.newId().toByteArray(), "HmacSHA256")

/** Route points in order: the pickup, then the stops. */
private fun points(route: JsonObject) = listOfNotNull(route.obj("pickUpLocation")) + route.objects("route")

/** HMAC of the route's points, so a booked trip can show that its route was planned here. */
private fun signature(route: JsonObject): String = Mac.getInstance("HmacSHA256").apply { init(ROUTE_KEY) }
    .doFinal(points(route).joinToString(";") { "${it.num("point.latitude")},${it.num("point.longitude")}" }.toByteArray())
    .joinToString("") { "%02x".format(it) }

/** Fills in distance (m), time (min) and signature. */
private fun planned(route: JsonObject): JsonObject {
    val metres = points(route).zipWithNext { a, b -> distance(a.obj("point"), b.obj("point")) }.sum()
    return route.set("distance", metres.toInt()).set("time", (metres / SPEED_METRES_PER_MINUTE).toInt()).set("signature", signature(route))
}

/** Driving speed used for trip times, in metres per minute (30 km/h in town). */
private const val SPEED_METRES_PER_MINUTE = 500.0

internal fun BackendStandIn.regionRoutes() {
    get("/regions/regions") { store.all("regions").filter { it.bool("archived") != true }.toJson() }
    get("/regions/regions/{id}/limited", public = true) { c -> store.need("regions", c.p("id")) }
    post("/regions/regions/{id}/route") { c -> store.need("regions", c.p("id")); planned(c.obj()) }
    post("/regions/regions/{id}/address") { c ->
        val point = c.obj()
        val nearest = places(c.p("id")).minByOrNull { distance(it.obj("point"), point) }?.takeIf { distance(it.obj("point"), point) <= 200 }
        json("address" to (nearest?.str("address") ?: "(%.5f, %.5f)".format(point.num("latitude"), point.num("longitude"))),
            "point" to point, "timestamp" to now())
    }
    get("/regions/regions/{id}/matching-locations") { c ->
        val query = c.q("query")
        json("query" to query, "locations" to places(c.p("id")).search(query, "address", "name").map { it.deepCopy().apply { remove("name") } })
    }
    get("/regions/regions/for-location", public = true) { c ->
        val lat = c.q("latitude")?.toDoubleOrNull() ?: throw ApiException(422, "LOCATION_MISSING", "latitude and longitude are needed.")
        val lng = c.q("longitude")?.toDoubleOrNull() ?: throw ApiException(422, "LOCATION_MISSING", "latitude and longitude are needed.")
        store.all("regions").find { it.bool("archived") != true && inside(it.objects("boundary.points"), lat, lng) }
            ?: throw ApiException(404, "NOT_FOUND", "No region covers this location.")
    }
    get("/regions/regions/zones") { c ->
        store.need("regions", c.q("regionId") ?: "").objects("zones").filter { it.bool("archived") != true }.toJson()
    }
    get("/regions/regions/{id}/recommended-places") { c ->
        store.all("places").filter { it.str("regionId") == c.p("id") && it.bool("archived") != true }
            .sortedByDescending { it.num("popularity") ?: 0.0 }.toJson()
    }
    get("/regions/sites") { c -> store.all("sites").filter { it.str("securityCompanyId") == c.companyId }.toJson() }
    get("/regions/sites/{id}") { c -> site(c, c.p("id")) }
    get("/regions/sites/visits") { c ->
        val site = site(c, c.q("siteId") ?: "")
        val visits = store.all("visits").filter { it.str("siteId") == site.str("id") }
            .filter { c.qBool("showCurrentVisitsOnly") != true || it.str("egressTime") == null }
            .search(c.q("search"), "visitor.firstName", "visitor.lastName", "passId")
        page(visits, c, "accessTime:desc", 50_000)
    }
    get("/regions/sites/{id}/visits/previous") { c ->
        val site = site(c, c.p("id"))
        store.all("visits").filter { it.str("siteId") == site.str("id") }.sorted("accessTime:desc")
            .mapNotNull { it.obj("visitor") }.distinctBy { it.str("id") ?: it.toString() }.take(c.qInt("limit", 50_000)).toJson()
    }
    post("/regions/sites/visits/sign-in") { c ->
        val visit = c.obj()
        val site = site(c, visit.str("siteId") ?: "")
        visit.str("passId")?.let { passId ->
            val pass = store.all("passes").find { it.str("passId") == passId || it.str("id") == passId }
            if (pass == null || pass.bool("archived") == true || (pass.bool("globalPass") != true && site.str("id") !in pass.strings("siteIds")))
                throw ApiException(422, "PASS_INVALID_FOR_SITE", "This pass is not valid for ${site.str("name")}.", mapOf("passId" to passId))
        }
        visit.obj("visitor")?.let { visitor ->
            if (visitor.str("id") == null) visitor.set("id", Store.newId())
            listOf("photo", "identification").forEach { kind -> visitor.str("${kind}Base64")?.let {
                val key = "${c.myId}/${Store.newId()}/image"
                store.media[key] = Media(c.myId, decode(it), true)
                visitor.set("${kind}Url", "${c.base}/media/media/$key").remove("${kind}Base64")
            } }
        }
        visit.set("id", null).set("siteId", site.str("id")).set("siteName", site.str("name"))
            .set("accessTime", visit.str("accessTime") ?: now()).set("signerIn", c.me.obj("general"))
        store.save("visits", visit)
    }
    patch("/regions/sites/visits/{id}/sign-out") { c ->
        val visit = store.need("visits", c.p("id"))
        if (visit.str("egressTime") != null) throw ApiException(422, "ALREADY_SIGNED_OUT", "This visit has ended.")
        c.body?.asJsonObject?.str("notes")?.let { visit.set("notes", it) }
        visit.set("egressTime", now()).set("signerOut", c.me.obj("general"))
    }
    get("/regions/sites/visits/pass/{id}") { c ->
        store.all("passes").find { (it.str("id") == c.p("id") || it.str("passId") == c.p("id")) && it.str("securityCompanyId") == c.companyId }
            ?: throw ApiException(404, "NOT_FOUND", "No pass ${c.p("id")}.")
    }
}

/** The region's places and the sites of its companies as {name, address, point}. */
private fun BackendStandIn.places(regionId: String): List<JsonObject> =
    store.all("places").filter { it.str("regionId") == regionId && it.bool("archived") != true }
        .map { json("name" to it.str("name"), "address" to (it.str("location.address") ?: it.str("name")), "point" to it.obj("location.point")) } +
        store.all("sites").filter { it.str("regionId") == regionId && it.at("location.point") != null }
            .map { json("name" to it.str("name"), "address" to (it.str("location.address") ?: it.str("name")), "point" to it.obj("location.point")) }

private fun BackendStandIn.site(c: Call, id: String): JsonObject =
    store.all("sites").find { (it.str("id") == id || it.str("siteId") == id) && it.str("securityCompanyId") == c.companyId }
        ?: throw ApiException(404, "NOT_FOUND", "No site $id.")

internal fun BackendStandIn.transportRoutes() {
    get("/transport/trips") { c ->
        store.all("trips").filter { it.str("tripType.securityCompanyId") == c.companyId }
            .filter { c.qBool("includeResolved") == true || it.str("currentStatus")?.startsWith("RESOLVED") != true }.toJson()
    }
    get("/transport/trips/mine") { c ->
        store.all("trips").filter { c.myId in listOf(it.str("passenger.user.general.id"), it.str("driver.user.general.id")) }
            .filter { c.qBool("includeResolved") != false || it.str("currentStatus")?.startsWith("RESOLVED") != true }
            .sorted("currentStatusTimestamp:desc").take(c.qInt("limit", 1)).toJson()
    }
    get("/transport/trips/{id}") { c -> trip(c) }
    post("/transport/trips") { c ->
        val trip = c.obj()
        val route = trip.obj("plannedRoute") ?: throw ApiException(422, "ROUTE_MISSING", "A planned route is needed.")
        val type = store.all("tripTypes").find { it.str("id") == trip.str("tripType.id") }
            ?: throw ApiException(422, "TRIP_TYPE_UNAVAILABLE", "This kind of trip is not offered.")
        if (route.str("signature") != null && route.str("signature") != signature(route))
            throw ApiException(422, "ROUTE_SIGNATURE_INVALID", "The route was changed after it was planned.")
        // No card processor is reachable: a trip is paid only with a card saved through stripe/payment-method-id.
        if (store.codes["card|${c.myId}"] == null) throw ApiException(422, "PAYMENT_AUTHORISATION_FAILED", "No card is on file to pay for the trip.")
        // The passenger is the caller, where the app says it is: a customer's location is posted nowhere else.
        val passenger = brief(c.me)!!.also { me -> trip.at("passenger.user.operational.location")?.let { me.set("operational.location", it) } }
        trip.set("id", null).set("tripId", "T-" + Store.code()).set("tripType", priced(type, planned(route)))
            .set("passenger", json("user" to passenger)).set("paymentStatus", "NOT_STARTED").remove("driver")
        val saved = store.save("trips", trip.status("NEW", c.myId))
        store.notifyRoles(type.str("securityCompanyId"), MANAGER_ROLES, "TRANSPORT", "NEW", saved.str("id"), "New trip",
            "${c.me.str("general.firstName")} booked trip ${saved.str("tripId")}.")
        saved
    }
    patch("/transport/trips/{id}/assign") { c ->
        c.requireOperator()
        val trip = open(trip(c))
        trip.set("driver", json("user" to brief(c.obj()))).status("NEW_ASSIGNED", c.myId)
        store.notify(c.obj().str("general.id") ?: "", "TRANSPORT", "ASSIGNED", trip.str("id"), "Trip assigned",
            "Trip ${trip.str("tripId")} is yours.", c.myId)
        trip
    }
    patch("/transport/trips/{id}/accept") { c ->
        val trip = open(trip(c))
        trip.str("driver.user.general.id")?.takeIf { it != c.myId }?.let { throw ApiException(403, "TRIP_TAKEN", "Another driver has this trip.") }
        if (trip.str("currentStatus") !in listOf("NEW", "NEW_ASSIGNED")) throw ApiException(422, "TRIP_STARTED", "This trip is under way.")
        trip.set("driver", json("user" to brief(c.obj()))).status("IN_PROGRESS_EN_ROUTE", c.myId)
    }
    patch("/transport/trips/{id}/status") { c ->
        val trip = open(trip(c))
        val body = c.obj()
        val status = body.str("status") ?: throw ApiException(422, "STATUS_MISSING", "A status is needed.")
        if (status == "NEW") trip.remove("driver")
        body.obj("point")?.let { point ->
            trip.set("actualRoute.route", trip.objects("actualRoute.route") + json("point" to point, "timestamp" to now()))
        }
        trip.status(status, c.myId)
    }
    post("/transport/trips/{id}/feedback") { c ->
        val trip = trip(c)
        when (c.myId) {
            trip.str("passenger.user.general.id") -> trip.set("passengerFeedback", c.obj())
            trip.str("driver.user.general.id") -> trip.set("driverFeedback", c.obj())
            else -> throw ApiException(403, "NOT_ON_TRIP", "Only the passenger and the driver rate a trip.")
        }
        null
    }
    patch("/transport/trips/{id}/cancel") { c ->
        val trip = trip(c)
        if (trip.str("currentStatus") !in listOf("NEW", "NEW_ASSIGNED", "IN_PROGRESS_EN_ROUTE"))
            throw ApiException(422, "NOT_CANCELLABLE", "The trip can't be cancelled now.")
        trip.status("RESOLVED_CANCELLED", c.myId)
        trip.str("driver.user.general.id")?.let { store.notify(it, "TRANSPORT", "CANCELLED", trip.str("id"), "Trip cancelled",
            "Trip ${trip.str("tripId")} was cancelled.") }
        null
    }
    patch("/transport/trips/{id}/abort") { c ->
        c.requireOperator()
        open(trip(c)).status("RESOLVED_ABORTED", c.myId)
        null
    }
    post("/transport/trips/types/available") { c ->
        val route = planned(c.obj())
        store.all("tripTypes").filter { it.str("regionId") == c.q("regionId") && it.bool("archived") != true }.map { priced(it, route) }.toJson()
    }
    // Updates the caller's side and the driver's estimate to the pickup (or, once picked up, to the destination).
    post("/transport/trips/{id}/user-location") { c ->
        val trip = open(trip(c))
        val side = when (c.myId) {
            trip.str("passenger.user.general.id") -> "passenger"
            trip.str("driver.user.general.id") -> "driver"
            else -> throw ApiException(404, "NOT_ON_TRIP", "Someone else serves this trip now.")
        }
        trip.set("$side.user.operational.location", json("point" to c.obj(), "timestamp" to now()))
        val target: JsonElement? = if (trip.str("currentStatus")?.startsWith("IN_PROGRESS_TRIP") == true)
            trip.objects("plannedRoute.route").lastOrNull()?.obj("point") else trip.obj("passenger.user.operational.location.point")
                ?: trip.obj("plannedRoute.pickUpLocation.point")
        trip.obj("driver.user.operational.location.point")?.let { driverAt ->
            val metres = distance(driverAt, target ?: driverAt)
            trip.set("driver.estimatedDistanceToArrival", metres.toInt()).set("driver.estimatedTimeToArrival", (metres / SPEED_METRES_PER_MINUTE).toInt())
        }
        trip
    }
}

private fun BackendStandIn.trip(c: Call) = mine(c, "trips", c.p("id"), "tripType.securityCompanyId")

private fun open(trip: JsonObject) = trip.takeIf { it.str("currentStatus")?.startsWith("RESOLVED") != true }
    ?: throw ApiException(422, "TRIP_RESOLVED", "This trip is over.")

/** A trip type with its estimated price for the route: base fare plus a rate per km, as the seed sets them. */
private fun priced(type: JsonObject, route: JsonObject) = type.deepCopy().apply {
    val price = (num("baseFare") ?: 0.0) + (num("pricePerKm") ?: 0.0) * (route.num("distance") ?: 0.0) / 1000
    set("estimatedPrice", "%.2f".format(price))
}
