/*
 * Keeps an in-memory copy of the user list and a department id-to-name map, each replaced from the
 * network and announced by emitting Unit on its PublishSubject after a successful load. The
 * signed-in user's id and object are read from PersistenceServices on each access rather than
 * stored here. The constructor registers the object as the companion's instance, so getInstance
 * works only after one UserManager has been built. debugProcess maps debug command words to reads
 * of the cached data or persisted user, or to refresh, login and logout calls.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.network.LoginRequest
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

import io.reactivex.subjects.PublishSubject

import java.util.Locale

class UserManager : Debuggable {
    companion object {
        /**
         * Being lateinit, calling getInstance before any construction throws; constructing another
         * UserManager replaces the stored reference.
         */
        private lateinit var instance: UserManager

        fun getInstance(): UserManager {
            return instance
        }
    }
    private val persistenceServices = PersistenceServices.getInstance()
    /**
     * A PublishSubject only reaches subscribers present when it emits, so late subscribers should
     * read users directly instead of waiting for a signal.
     */
    val usersUpdated = PublishSubject.create<Unit>()
    val departmentsUpdated = PublishSubject.create<Unit>()
    /**
     * Empty until the first successful refreshUsers; each refresh replaces the whole list.
     */
    var users = listOf<User>()
        private set
    var departments = mapOf<String, String>()
        private set

    val userId get() = persistenceServices.userId

    val user get() = persistenceServices.user

    init {
        instance = this
        debugSubscribe()
    }

    /**
     * @return Id of the first user containing the name. Null if not found.
     */
    fun getUserIdWithName(name: String) = users.firstOrNull { it.displayName().contains(name, ignoreCase=true) }?.general?.id

    /**
     * @return User with given id.
     */
    fun getUserWithId(id: String? = null) = users.firstOrNull { it.general?.id == id }

    /**
     * @return Name of the user with given id. Returns the "me" label for the current user, the id itself if not found.
     */
    fun getUserNameWithId(id: String): String {
        // The current user gets the label even when absent from the cached list.
        if (persistenceServices.userId == id) {
            // Prefers the visible activity's context for the string lookup, falling back to the
            // application.
            val context = ActivityManager.getInstance().visibleActivity ?: BaseApplication.instance
            return context.getString(R.string.compose_label_user_is_me)
        }

        // For example, an unknown id "42" returns "42" unchanged.
        return getUserWithId(id)?.displayName() ?: id
    }

    /**
     * @return Users with given ids. Unknown ids are skipped.
     */
    fun getUsersWithIds(ids: List<String>) = ids.mapNotNull { getUserWithId(it) }

    fun refreshUsers() {
        // Only success is handled, so a failed request leaves users untouched and emits nothing.
        NetworkServices.getInstance().usersAPI.getUsers(listOf()).subscribeOnceUI {
            it.onSuccess { users ->
                this.users = users
                // Emitted after assignment so subscribers reading users see the new list.
                usersUpdated.onNext(Unit)
            }
        }
    }

    fun refreshDepartments() {
        NetworkServices.getInstance().usersAPI.getDepartmentIdNameMap().subscribeOnceUI {
            it.onSuccess { departments ->
                this.departments = departments
                this.departmentsUpdated.onNext(Unit)
            }
        }
    }

    /**
     * Level 0 returns the persisted user; otherwise msgs[1] picks the command, so msgs needs at
     * least two entries.
     */
    override fun debugProcess(msgs: List<String>, level: Int): Any? {
        val user = persistenceServices.user
        if (level == 0) return user
        when (msgs[1]) {
            "raw" -> return persistenceServices.userUnmodified
            "update" -> {
                persistenceServices.refreshUser()
                return "Refreshed user object requested."
            }
            "request" -> {
                refreshUsers()
                return "User update requested."
            }
            "list" -> return users
            "count" -> return users.count()
            "id" -> return user?.general?.id
            "name" -> return user?.displayName()
            "email" -> return user?.general?.email
            "site" -> return user?.details?.assignedSite
            "login" -> {
                // An optional fifth entry names the App, upper-cased before valueOf, which throws
                // for names the enum lacks.
                val app = msgs.getOrNull(4)?.let { App.valueOf(it.uppercase(Locale.getDefault())) } ?: BaseApplication.instance.app
                val request = LoginRequest(msgs[2], msgs[3], app, BaseApplication.instance.getVersion())
                NetworkServices.getInstance().authAPI.login(request).subscribeOnce {
                    it.onSuccess { loginResponse ->
                        val receivedUser = loginResponse.user?: throw Exception("Response had no user.")
                        val receivedToken = loginResponse.token?: throw Exception("Response had no token.")

                        // The user is stored before the token.
                        persistenceServices.setUser(receivedUser)
                        persistenceServices.setAccessToken(receivedToken)
                    }
                }
                return "Login endpoint called."
            }
            "logout" -> {
                // With "force" the session is cleared without contacting the server; otherwise it
                // is cleared only once the logout call succeeds.
                if (msgs.getOrNull(2) == "force") {
                    persistenceServices.clearSession()
                    return "Logout done locally with no server call."
                } else {
                    NetworkServices.getInstance().authAPI.logout().subscribeOnce {
                        it.onSuccess {
                            persistenceServices.clearSession()
                        }
                    }
                    return "Logout endpoint called."
                }
            }
            "general" -> return user?.general
            "operational" -> return user?.operational
            "details" -> return user?.details
            "qualifications" -> return user?.details?.qualifications
            "verifications" -> return user?.details?.verifications
            "services" -> return user?.details?.services
            else -> {}
        }
        // Reached for unrecognised commands.
        return "-"
    }
}
