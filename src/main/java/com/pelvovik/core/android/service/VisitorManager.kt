/*
 * Holds the current site, its visits and its previous visitors in memory, refreshes them from
 * network APIs keyed by the stored user's site id, and announces each change on a PublishSubject.
 * Only the site is persisted, as JSON under a fixed key: construction reads it back, and
 * updateSite and clear write it. The refresh methods return at once, and the data changes later
 * when the network result arrives, so callers should listen on the matching subject rather than
 * read right after refreshing. debugProcess answers text commands that report or refresh this
 * state, or that build pipe-joined QR strings.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.Pass
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.Visit
import com.pelvovik.core.android.model.entity.Visitor
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.toPipeString
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * Only the most recently constructed instance is kept, and reading instance throws if no
 * VisitorManager has been constructed yet, because instance is lateinit.
 */
class VisitorManager : Debuggable {
    companion object {
        lateinit var instance: VisitorManager
            private set
    }

    /**
     * Null until read from storage or fetched. getSiteData throws instead of returning null, and
     * getVisitorPolicies substitutes a default.
     */
    var site: Site? = null
        private set
    var visits: List<Visit> = emptyList()
        private set
    var visitors: List<Visitor> = emptyList()
        private set

    private val networkServices = NetworkServices.getInstance()
    private val persistenceServices = PersistenceServices.getInstance()

    /**
     * saveSite and loadSite share this key, so changing it stops previously stored site data from
     * being read back.
     */
    private val keySite = "visitor.manager.site"

    /**
     * The subjects carry only Unit, so subscribers must read the matching property. As
     * PublishSubjects they do not replay earlier updates to late subscribers.
     */
    val siteUpdated = PublishSubject.create<Unit>()
    val visitsUpdated = PublishSubject.create<Unit>()
    val visitorsUpdated = PublishSubject.create<Unit>()

    // Runs after the properties above so the services are ready for loadSite().
    init {
        instance = this

        // Restores the persisted site without emitting siteUpdated, so only later changes are
        // announced.
        loadSite()
        debugSubscribe()
    }

    fun getSiteId(): String? {
        // Null when no user is stored, which turns each refresh method into a no-op.
        return persistenceServices.user?.siteId
    }

    /**
     * The field is set before subscribers are notified, so a subscriber that reads site sees the
     * new value. saveSite serialises the field, so it must run after the assignment.
     */
    internal fun updateSite(newSite: Site) {
        site = newSite
        siteUpdated.onNext(Unit)
        saveSite()
    }

    fun updateVisits(newVisits: List<Visit>) {
        visits = newVisits
        visitsUpdated.onNext(Unit)
    }

    internal fun updateVisitors(newVisitors: List<Visitor>) {
        visitors = newVisitors
        visitorsUpdated.onNext(Unit)
    }

    fun getVisitorPolicies(): Site.VisitorPolicy =
        site?.visitorPolicy ?: Site.VisitorPolicy()

    fun getSiteData() = this.site ?: throw Exception("No site details found.")

    private fun saveSite() = persistenceServices.putString(keySite, persistenceServices.moshi
        .adapter(Site::class.java).toJson(site))

    private fun loadSite() {
        val json = persistenceServices.getString(keySite)
        // A missing stored string leaves site null.
        site = json?.let {
            persistenceServices.moshi.adapter(Site::class.java).fromJson(it)
        }
    }

    /**
     * Resets and persists only the site. It does not emit siteUpdated and leaves visits and
     * visitors as they are.
     */
    fun clear() {
        site = null
        saveSite()
    }

    /**
     * Starts three independent requests without waiting for any of them, so their results may
     * arrive in any order.
     */
    fun refreshAll() {
        refreshSite()
        refreshVisits()
        refreshPreviousVisitors()
    }

    fun refreshSite() {
        getSiteId()?.let {
            networkServices.regionsAPI.getSite(it).subscribeOnce { result ->
                result.onSuccess { updateSite(it) }
            }
        }
    }

    /**
     * All visits of the site are requested, past and current; a success with null data leaves
     * visits unchanged.
     */
    fun refreshVisits() {
        getSiteId()?.let {
            networkServices.regionsAPI.getVisits(it).subscribeOnce { result ->
                result.onSuccess {
                    // Unlike getVisits, the site and previous-visitor results are passed straight
                    // to the update methods.
                    it.data?.let { updateVisits(it) }
                }
            }
        }
    }

    fun refreshPreviousVisitors() {
        getSiteId()?.let {
            networkServices.regionsAPI.getPreviousVisitors(it).subscribeOnce { result ->
                result.onSuccess { updateVisitors(it) }
            }
        }
    }

    fun getUser(id: String): Observable<Result<User>> = networkServices.usersAPI.getUser(id)

    fun getPass(id: String): Observable<Result<Pass>> = networkServices.regionsAPI.getPass(id)

    fun visitorSignIn(request: Visit): Observable<Result<Visit>> =
            networkServices.regionsAPI.signInVisitor(request)

    fun visitorSignOut(visitID: String, visit: Visit): Observable<Result<Visit>> =
            networkServices.regionsAPI.signOutVisitor(visitID, visit)

    /**
     * Fields in order are a type tag, a fresh random UUID, "Visitor", the index and an org name.
     * The UUID is new on every call, so repeated runs give different strings.
     */
    private fun getDummyUserFromApp(index:Int): List<String> = listOf(
            "U",
            UUID.randomUUID().toString(),
            "Visitor",
            index.toString(),
            "Example-Org-$index"
    )
    private fun getDummyUserFromRealApp(): List<String> = listOf(
        "U",
        "ea88e6de-c810-46c8-be05-be78905dcce9",
        "RFirst-050",
        "RLast-050",
        "Transport Only SG 2"
    )
    private fun getDummyUserFromPersonnelBadge(index:Int): List<String> = listOf(
            "P",
            UUID.randomUUID().toString(),
            "Visitor",
            index.toString(),
            "Example-Org-$index"
    )
    private fun getDummyUserFromTemporaryBadge(index:Int): List<String> {

        // There are five fixed ids, so index must be between 0 and 4. The loop at 187 keeps to
        // that range.
        val ids = listOf("07149b81-6dcc-4eda-992e-c69cc2cf08f9", "22876ede-120e-4007-aff1-e9a839532a31", "32876ede-120e-4007-aff1-e9a839532a32", "42876ede-120e-4007-aff1-e9a839532a33", "52876ede-120e-4007-aff1-e9a839532a34")

        return listOf(
            "P",
            ids[index]
        )
    }
    /**
     * Each recognised input yields one string per loop pass. Any other input returns an empty
     * list.
     */
    private fun addDummyQRStringInPipe(input:String): List<String> {
        var ary:List<String> = emptyList()
        when {
            input == "real-app-qr" -> {
                for (i in 0 until 1) {
                    ary += getDummyUserFromRealApp().toPipeString()
                }
            }
            input == "app-qr" -> {
                for (i in 0 until 5) {
                    ary += getDummyUserFromApp(i).toPipeString()
                }
            }
            input == "personal-qr" -> {
                for (i in 0 until 5) {
                    ary += getDummyUserFromPersonnelBadge(i).toPipeString()
                }
            }
            input == "temporary-qr" -> {
                for (i in 0 until 5) {
                    ary += getDummyUserFromTemporaryBadge(i).toPipeString()
                }
            }
        }
        return ary
    }

    /**
     * When n is 0, the visitor policy is returned whatever s holds. Otherwise s[1] selects the
     * command, and s[2] carries a sub-command or an id.
     */
    override fun debugProcess(s: List<String>, n: Int): Any? {
        return when {
            n == 0 -> {
                site?.visitorPolicy
            }
            s[1] == "app-qr" || s[1] == "personal-qr" || s[1] == "temporary-qr" || s[1] == "real-app-qr" -> {
                val ary = addDummyQRStringInPipe(s[1])
                // For "app-qr", this gives five blocks headed "Visitor 1" to "Visitor 5", each
                // holding one pipe string and joined by newlines.
                ary.mapIndexed { index, s2 -> "Visitor ${index+1}\nScan → return $s2\n" }.join("\n")
            }
            s[1] == "siteid" -> getSiteId()
            s[1] == "site" -> site
            s[1] == "policy" -> site?.visitorPolicy
            s[1] == "visits" -> visits
            s[1] == "previous" -> visitors
            s[1] == "refresh" -> {
                // With no third word everything is refreshed, and an unknown word returns "-". The
                // reply text comes back before any request has finished.
                when (s.getOrNull(2)) {
                    null -> {
                        refreshAll()

                        "All refreshed."
                    }
                    "site" -> {
                        refreshSite()

                        "Site refreshed."
                    }
                    "visits" -> {
                        refreshVisits()

                        "Visits refreshed."
                    }
                    "previous" -> {
                        refreshPreviousVisitors()

                        "Visitors refreshed."
                    }
                    else -> "-"
                }
            }
            s[1] == "user" -> {
                var result = ""
                // blockingFirst blocks the calling thread until the first Result arrives. An error
                // yields its message, or an empty string when there is none.
                getUser(s[2]).blockingFirst()
                        .onSuccess { result = it.toString() }
                        .onError { result = it.localizedMessage ?: "" }

                result
            }
            s[1] == "pass" -> {
                var result = ""
                // Works the same way as the user command but calls getPass, so an unanswered
                // request keeps this thread waiting.
                getPass(s[2]).blockingFirst()
                        .onSuccess { result = it.toString() }
                        .onError { result = it.localizedMessage ?: "" }

                result
            }
            else -> {
                "-"
            }
        }
    }
}
