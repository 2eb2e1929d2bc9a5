/*
 * Keeps the app's current region, security company, sites and business clients in memory, each
 * mirrored as a JSON string in persistent storage under a fixed key. Construction restores these
 * values from storage. Later network requests replace them, write them back and signal some
 * changes on the PublishSubjects. Choosing a region goes through requestRegion, which does either
 * a location lookup or an ID lookup; switchToRegion then stores the region, sends the token and
 * fetches the user's security company. The lookup helpers scan the in-memory lists, and
 * debugProcess answers debug commands over the same state.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.maps.MapGeometry
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.BusinessClient
import com.pelvovik.core.android.model.entity.Region
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.SecurityCompany
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.squareup.moshi.Types
import io.reactivex.subjects.PublishSubject
import okhttp3.internal.toImmutableList

/**
 * getInstance() works only after a RegionManager has been constructed, because the instance is
 * assigned in init; each new construction replaces the previous instance.
 */
class RegionManager: Debuggable {

    /**
     * Null until it is loaded from storage or fetched. appHasRegion and appInRegion both treat
     * null as having no region.
     */
    var region: Region? = null
        private set

    var securityCompany: SecurityCompany? = null
        private set

    private val persistenceServices = PersistenceServices.getInstance()
    private val networkServices = NetworkServices.getInstance()

    /**
     * The load functions read by these keys, so renaming one leaves previously stored data
     * unreachable.
     */
    private val keyRegion = "region.manager.region"
    private val keySecurityCompany = "region.manager.securityCompany"
    private val keySites = "region.manager.sites"
    private val keyBusinessClients = "region.manager.businessClients"

    /**
     * A PublishSubject delivers only to current subscribers and does not replay, so late
     * subscribers should read the properties directly. regionUpdated fires only from
     * switchToRegion, and sitesUpdated only after a successful refreshSites.
     */
    val securityCompanyUpdated = PublishSubject.create<Unit>()
    val regionUpdated = PublishSubject.create<Unit>()
    val sitesUpdated = PublishSubject.create<Unit>()

    /**
     * Empty until storage or the network fills it. The list is always replaced as a whole and
     * never modified in place.
     */
    var sites = listOf<Site>()
        private set

    var businessClients = listOf<BusinessClient>()
        private set

    init {
        // The companion instance is set before any loading, so code reached from the loads that
        // reads RegionManager.getInstance() finds this object.
        instance = this
        // None of these loads emit on the subjects, so initial values are visible only through the
        // properties.
        loadRegion()
        loadSitesAndBusinessClients()
        loadSecurityCompany()

        debugSubscribe()
    }

    /**
     * A missing key leaves that list as it was. A JSON null also keeps the old list, through the
     * ?: fallback.
     */
    fun loadSitesAndBusinessClients() {
        persistenceServices.getString(keySites)?.let { json ->
            val type = Types.newParameterizedType(
                List::class.java,
                Site::class.java
            )
            // The parameterized List<Site> type lets Moshi build Site elements rather than generic
            // maps.
            val adapter = persistenceServices.moshi.adapter<List<Site>>(type)
            sites = adapter.fromJson(json) ?: sites
        }
        persistenceServices.getString(keyBusinessClients)?.let { json ->
            val type = Types.newParameterizedType(
                List::class.java,
                BusinessClient::class.java
            )
            val adapter = persistenceServices.moshi.adapter<List<BusinessClient>>(type)
            businessClients = adapter.fromJson(json) ?: businessClients
        }
    }

    fun refreshSitesAndBusinessClients() {
        refreshSites()
        refreshBusinessClients()
    }

    fun refreshSites() {
        // With displayAllSites off, no request is made and sites keeps whatever was loaded from
        // storage.
        if(!BaseApplication.instance.appFlags.displayAllSites) {
            return
        }

        // Only success is handled here; on error, sites and the stored copy stay unchanged and no
        // event fires.
        networkServices.regionsAPI.getSites().subscribeOnce { result ->
            result.onSuccess {
                sites = it
                // The stored copy is what the next construction restores through
                // loadSitesAndBusinessClients.
                persistenceServices.putString(keySites, persistenceServices.moshi.adapter(List::class.java).toJson(sites))
                // This is emitted after the list is persisted, so subscribers see the new list in
                // the property.
                sitesUpdated.onNext(Unit)
            }
        }
    }

    fun refreshBusinessClients() {
        networkServices.usersAPI.getBusinessClients().subscribeOnce { result ->
            result.onSuccess {
                businessClients = it
                persistenceServices.putString(keyBusinessClients, persistenceServices.moshi.adapter(List::class.java).toJson(businessClients))
            }
            result.onError {
                // Fall back to the business clients referenced by the known sites.
                if(businessClients.isEmpty()) {
                    // Example: sites A (client X), B (client X) and C (no client) give [X, X].
                    // distinct() then keeps one X, going by equals(). This fallback is not
                    // persisted.
                    val dumb = sites.mapNotNull { it.businessClient }
                    businessClients = dumb.distinct()
                }
            }
        }
    }

    // -------------------------------------------------------------------------------
    // Sites & business clients.
    // -------------------------------------------------------------------------------

    fun siteWithId(id: String?): Site? {
        // Returns the first match in list order. Because both sides are nullable, a null id
        // matches the first site whose id is null.
        for(site in sites) {
            if(id == site.id) {
                return site
            }
        }
        return null
    }

    fun businessClientWithId(id: String?): BusinessClient? {
        for(businessClient in businessClients) {
            if(id == businessClient.id) {
                return businessClient
            }
        }
        return null
    }

    /**
     * A null id returns the whole sites list, not an empty one. Otherwise, sites with no business
     * client never match.
     */
    fun businessClientSites(id: String?): List<Site> {
        if(id == null) {
            return sites
        }
        val sitesForBusinessClient = mutableListOf<Site>()
        for(site in sites) {
            if(site.businessClient?.id == id) {
                sitesForBusinessClient.add(site)
            }
        }
        // The result is a new list built from the filtered sites, so later reassignment of sites
        // does not change it.
        return sitesForBusinessClient.toImmutableList()
    }

    /**
     * The client comes from the site's embedded object, not from businessClients, so it can be
     * found even when businessClients lacks it.
     */
    fun businessClientForSiteId(id: String?): BusinessClient? {
        val site = siteWithId(id)
        return site?.businessClient
    }

    /**
     * Returns null when no business client has this id; siteInfoOrNull and siteInfo follow the
     * same rule for sites.
     */
    fun businessClientInfoOrNull(id: String?): String? {
        return businessClientWithId(id)?.infoOrNull()
    }

    fun businessClientInfo(id: String?): String? {
        return businessClientWithId(id)?.displayInfo()
    }

    fun siteInfoOrNull(id: String?): String? {
        return siteWithId(id)?.infoOrNull()
    }

    fun siteInfo(id: String?): String? {
        return siteWithId(id)?.displayInfo()
    }

    // -------------------------------------------------------------------------------
    // Client region data.
    // -------------------------------------------------------------------------------

    fun defaultTimeZone(): String? = region?.defaultTimeZone

    /**
     * Stores whatever region currently holds, including null after clear().
     */
    private fun saveRegion() {
        persistenceServices.putString(keyRegion, persistenceServices.moshi.adapter(Region::class.java).toJson(region))
    }

    /**
     * If nothing is stored, region stays null.
     */
    private fun loadRegion() {
        persistenceServices.getString(keyRegion)?.let { json ->
            region = persistenceServices.moshi.adapter(Region::class.java).fromJson(json)
        }
    }

    private fun saveSecurityCompany() {
        persistenceServices.putString(keySecurityCompany, persistenceServices.moshi.adapter(SecurityCompany::class.java).toJson(securityCompany))
    }

    private fun loadSecurityCompany() {
        persistenceServices.getString(keySecurityCompany)?.let { json ->
            securityCompany = persistenceServices.moshi.adapter(SecurityCompany::class.java).fromJson(json)
        }
    }

    /**
     * The event fires before saving, so subscribers read the new value at once even though it is
     * not yet persisted.
     */
    fun setSecurityCompany(newSecurityCompany: SecurityCompany?) {
        securityCompany = newSecurityCompany
        securityCompanyUpdated.onNext(Unit)
        saveSecurityCompany()
    }

    /**
     * Sites and business clients are left untouched, and no subject emits, so observers are not
     * told of the reset.
     */
    fun clear() {
        region = null
        saveRegion()
        securityCompany = null
        saveSecurityCompany()
    }

    // -------------------------------------------------------------------------------
    // Determine region and polygon hit testing for the user (rather than
    // finding which region a place is in.).
    // -------------------------------------------------------------------------------

    fun appHasRegion(): Boolean {
        return region != null
    }

    /**
     * Returns false when there is no location or no region. It throws when the region lacks a
     * boundary or the boundary lacks points, so callers must be ready for that.
     */
    fun appInRegion(): Boolean {
        val myPoint = LocationManager.getInstance().myPoint ?: return false
        val region = this.region ?: return false
        val polygon = region.boundary ?: throw Exception("Region has no boundary polygon.")
        val points = polygon.points ?: throw Exception("Polygon has no points.")
        return MapGeometry.pointInPolygon(myPoint, points)
    }

    /**
     * Order matters: the region is set, announced and persisted before the token is sent, and the
     * company request is made only after the new region is in place. The toast shows the first 8
     * characters of the id.
     */
    private fun switchToRegion(newRegion: Region) {
        region = newRegion
        regionUpdated.onNext(Unit)
        saveRegion()
        persistenceServices.sendToken()
        debugToast("Region ${newRegion.id?.take(8)}")
        requestSecurityCompany()
    }

    /**
     * Nothing happens when permitsRegions is off. A null or empty id falls back to a lookup by
     * current location.
     */
    fun requestRegion(regionId: String?) {
        if(!BaseApplication.instance.appFlags.permitsRegions) {
            return
        }
        if(regionId.isNullOrEmpty()) {
            requestRegionBasedOnLocation()
        } else {
            requestRegionWithId(regionId)
        }
    }

    fun requestRegionBasedOnLocation() {
        // With no known location this returns quietly. A point lacking latitude or longitude
        // throws instead.
        val myPoint = LocationManager.getInstance().myPoint ?: return
        val latitude = (myPoint.latitude ?: throw Exception("No latitude in point."))
        val longitude = (myPoint.longitude ?: throw Exception("No longitude in point."))
        networkServices.regionsAPI.getRegionForLocation(
            latitude,
            longitude
        ).subscribeOnce { result ->
            result.onSuccess {
                switchToRegion(it)
            }
            // On failure the current region is kept and only a log line is written.
            result.onError {
                log("Could not get region for location.")
            }
        }
    }

    fun requestRegionWithId(regionId: String) {
        networkServices.regionsAPI.getRegion(regionId).subscribeOnce { result ->
            result.onSuccess {
                switchToRegion(it)
            }
            result.onError {
                log("Could not get region by ID.")
            }
        }
    }

    private fun requestSecurityCompany() {
        // The request runs only when the stored user has a securityCompanyId. A failed request is
        // ignored and leaves securityCompany as it was.
        persistenceServices.user?.general?.securityCompanyId?.let { securityCompanyId ->
            networkServices.usersAPI.getSecurityCompany(securityCompanyId).subscribeOnce { result ->
                result.onSuccess { sc ->
                    setSecurityCompany(sc)
                }
            }
        }
    }

    fun securityCompanyHasDirectMessaging(): Boolean {
        // Each of these capability checks returns false when no security company is set.
        return securityCompany?.hasDirectMessaging() ?: false
    }

    fun securityCompanyHasEmergency(): Boolean {
        return securityCompany?.hasEmergency() ?: false
    }

    fun securityCompanyHasIncreasedMedia(): Boolean {
        return securityCompany?.hasMediaIncreased() ?: false
    }

    fun securityCompanyHasUltimateMedia(): Boolean {
        return securityCompany?.hasMediaUltimate() ?: false
    }

    fun getAllowableCategories(): List<Asset.Type.Category> {
        // Returns an empty list when there is no company or it has no categories;
        // getAllowableRoles does the same for roles.
        return securityCompany?.allowableCategories ?: listOf()
    }

    fun getAllowableRoles(): List<Role> {
        return securityCompany?.roles ?: listOf()
    }

    // -------------------------------------------------------------------------------
    // Debugging.
    // -------------------------------------------------------------------------------

    override fun debugProcess(arguments: List<String>, argumentCount: Int): Any? {
        // With no arguments, this returns a summary of the region. Subcommands are read from
        // arguments[1], with a further option at arguments[2]. Example: "sites", "count" with
        // argumentCount 2 returns sites.size.
        if(argumentCount == 0) {
            val id = region?.id
            val name = region?.name
            return "ID: $id\nName: $name\nFull → region raw\nServices → region services\nBoundary → region boundary\nDefault security company → region default"
        }

        if(arguments[1] == "sites") {
            // With argumentCount 1, only arguments[1] is read, so the whole list is returned
            // without touching arguments[2].
            if(argumentCount <= 1) {
                return sites
            }
            if (arguments[2] == "request") {
                refreshSites()
                return "Sites requested."
            }
            if(arguments[2] == "count") {
                return sites.size
            }
        }

        if(arguments[1] == "clients") {
            if(argumentCount <= 1) {
                return businessClients
            }
            if (arguments[2] == "request") {
                refreshBusinessClients()
                return "Business clients requested."
            }
            if(arguments[2] == "count") {
                return businessClients.size
            }

        }

        if(arguments[1] == "raw") {
            return region
        }

        if(arguments[1] == "services") {
            return region?.services
        }

        if(arguments[1] == "boundary") {
            return region?.boundary
        }

        if(arguments[1] == "default") {
            val id = region?.defaultSecurityCompanyId
            val name = region?.defaultSecurityCompanyName
            return "ID: $id\nName: $name\n\n"
        }

        if(arguments[1] == "company") {
            // For "messaging" and "emergency", "1" or "0" pokes that value and any other value or
            // no value pokes an empty string. Any other option, or none, falls through to return
            // the security company.
            if(argumentCount > 1) {
                if (arguments[2] == "messaging") {
                    return when (arguments.getOrNull(3)) {
                        "1" -> {
                            DebugActivity.poke("company.messaging", "1")
                            "Messaging override to on."
                        }
                        "0" -> {
                            DebugActivity.poke("company.messaging", "0")
                            "Messaging override to off."
                        }
                        else -> {
                            DebugActivity.poke("company.messaging", "")
                            "Messaging override removed."
                        }
                    }
                } else if (arguments[2] == "emergency") {
                    return when (arguments.getOrNull(3)) {
                        "1" -> {
                            DebugActivity.poke("company.emergency", "1")
                            "Emergency override to on."
                        }
                        "0" -> {
                            DebugActivity.poke("company.emergency", "0")
                            "Emergency override to off."
                        }
                        else -> {
                            DebugActivity.poke("company.emergency", "")
                            "Emergency override removed."
                        }
                    }
                }
            }
            return securityCompany
        }

        // "-" is returned for any unrecognised subcommand.
        return "-"
    }

    companion object {
        /**
         * Calling getInstance() before the first construction throws, as this lateinit property is
         * not yet initialised.
         */
        private lateinit var instance: RegionManager
        fun getInstance() = instance
    }
}
