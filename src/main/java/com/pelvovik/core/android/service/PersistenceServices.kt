/*
 * Keeps app state in one private SharedPreferences file: plain strings and booleans, Moshi JSON
 * objects and lists, the signed-in user, the push and access tokens, and device asset info.
 * Building an instance registers it as the singleton that getInstance returns, then loads the
 * cached user and offline-dialog flag into memory, so construction must come before any
 * getInstance call. The user getter fills missing region and security company fields from
 * RegionManager and takes the phone number from stored device info. Each setUser call is pushed to
 * getUserUpdated subscribers, and network calls refresh the profile, renew the access token and
 * send the push token.
 */
package com.pelvovik.core.android.service

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.network.NotificationAPI
import com.pelvovik.core.android.util.JSONUtil
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.squareup.moshi.Types

import io.reactivex.subjects.PublishSubject

class PersistenceServices(app: Application) {

    private val sharedPreferencesKey = "com.security.risk.android.shared.preferences"
    private val sharedPreferences = app.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE)
    private val userKey = "user"
    private val showOfflineDialogKey = "showOfflineDialog"
    /**
     * Public because the public inline functions below are copied into callers and may not touch
     * a private field.
     */
    val moshi = JSONUtil.getMoshi()

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background; a null
     * value removes the key, so later reads return null.
     */
    fun putString(key: String, value: String?) {
        sharedPreferences
            .edit()
            .putString(key, value)
            .apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        sharedPreferences
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    inline fun <reified T> saveClipboard(context: Context, value: T) {
        val moshi = this.moshi
        // The adapter is built from the erased class, so generic types such as lists need the
        // loadList variants.
        val valueString = moshi.adapter(T::class.java).toJson(value)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("", valueString)
        clipboard.setPrimaryClip(clip)
    }

    inline fun <reified T> loadClipboard(context: Context): T? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // With an empty clipboard or a non-text clip, the safe call yields null and toString turns
        // it into the string "null", which Moshi reads as JSON null, so the result is null rather
        // than an exception.
        val valueString = clipboard.primaryClip?.getItemAt(0)?.text.toString()
        val moshi = this.moshi
        val value = moshi.adapter(T::class.java).fromJson(valueString)
        return value
    }

    inline fun <reified T> loadListClipboard(context: Context): List<T>? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val valueString = clipboard.primaryClip?.getItemAt(0)?.text.toString()

        // Builds the full List<T> type so Moshi can adapt each element; for example
        // loadList<Asset> gets an adapter for List<Asset>.
        val newParameterizedType = Types.newParameterizedType(List::class.java, T::class.java)
        val adapter = moshi.adapter<List<T>>(newParameterizedType)

        return adapter.fromJson(valueString)
    }

    inline fun <reified T> save(key: String, value: T) {
        val moshi = this.moshi
        putString(key, moshi.adapter(T::class.java).toJson(value))
    }

    inline fun <reified T> load(key: String): T? {
        // A missing key returns null without parsing anything.
        val valueString = getString(key) ?: return null
        val moshi = this.moshi
        val value = moshi.adapter(T::class.java).fromJson(valueString)
        return value
    }

    inline fun <reified T> loadList(key: String): List<T>? {
        val valueString = getString(key) ?: return null
        val newParameterizedType = Types.newParameterizedType(List::class.java, T::class.java)
        val adapter = moshi.adapter<List<T>>(newParameterizedType)

        return adapter.fromJson(valueString)
    }

    /**
     * Starts as false, but load replaces it with null when no value is stored, and clearSession
     * stores null, so callers must handle three states.
     */
    var showOfflineDialog: Boolean? = false
        private set
    private var currentUser: User? = null

    /**
     * Runs from init, so cached values are in memory before the instance can be reached through
     * getInstance.
     */
    private fun load() {
        this.currentUser = getString(userKey)?.let {
            moshi.adapter(User::class.java).fromJson(it)
        }

        this.showOfflineDialog = getString(showOfflineDialogKey)?.let {
            // The boxed Boolean type is used because its Moshi adapter accepts JSON null, which
            // setOfflineMode(null) writes.
            moshi.adapter(Boolean::class.javaObjectType).fromJson(it)
        }
    }

    /**
     * The stored user exactly as saved, without the region and phone number fill-ins applied by
     * user.
     */
    val userUnmodified: User?
        get() = currentUser

    /**
     * Builds a new copy on every read and never saves it; for example a stored regionId of null
     * with a current region id "r1" returns "r1", while a stored regionId is kept as is.
     */
    val user: User?
        get() {
            val currentUser = currentUser ?: return null

            val currentRegion = RegionManager.getInstance().region
            val currentGeneral = currentUser.general ?: User.General()

            val generalVal = currentGeneral.copy(
                regionId = currentGeneral.regionId ?: currentRegion?.id,
                securityCompanyId = currentGeneral.securityCompanyId ?: currentRegion?.defaultSecurityCompanyId,
                securityCompanyName = currentGeneral.securityCompanyName ?: currentRegion?.defaultSecurityCompanyName
            )

            val deviceInfo = getDeviceInfo()
            return currentUser.copy(
                general = generalVal.copy(
                    phoneNumber = deviceInfo?.phoneNumber ?: generalVal.phoneNumber
                )
            )
        }

    /**
     * Reads the raw user, whereas userRegionId goes through user and so picks up the region
     * fallback.
     */
    val userId: String?
        get() = currentUser?.general?.id

    val userRegionId: String?
        get() = user?.general?.regionId

    /**
     * Depends only on the cached user, not on whether an access token is stored.
     */
    val isLoggedIn: Boolean
        get() = currentUser != null

    fun isUser(role: Role): Boolean {
        return currentUser?.general?.roles?.contains(role) ?: false
    }

    fun isTeamLead(): Boolean {
        return currentUser?.general?.isTeamLead ?: false
    }

    /**
     * Emits true when a user is set and false when cleared; as a PublishSubject it gives new
     * subscribers no earlier values.
     */
    private val userUpdated = PublishSubject.create<Boolean>()

    fun setUser(newUser: User?) {
        currentUser = newUser
        // A null user is written as JSON null, which load reads back as no user.
        putString(userKey, moshi.adapter(User::class.java).toJson(newUser))
        userUpdated.onNext(newUser != null)
    }

    fun setOfflineMode(showOfflineDialog: Boolean? = false) {
        this.showOfflineDialog = showOfflineDialog
        putString(showOfflineDialogKey, moshi.adapter(Boolean::class.javaObjectType).toJson(showOfflineDialog))
    }

    fun getUserUpdated(): PublishSubject<Boolean> {
        return userUpdated
    }

    /**
     * Failures are ignored and the cached user stays unchanged.
     */
    fun refreshUser() {
        //  needs to be logged in
        currentUser ?: return

        NetworkServices.getInstance().usersAPI.getProfile()
            .subscribeOnce {
                it.onSuccess { newUser ->
                    currentUser?.let {
                        setUser(newUser)
                    }
                }
            }
    }

    //region Push Token
    private val pushTokenKey = "pushToken"

    fun getPushToken(): String? {
        return getString(pushTokenKey)
    }

    fun setPushToken(token: String?) {
        putString(pushTokenKey, token)
    }

    fun setPushTokenAndSend(token: String) {
        setPushToken(token)
        sendToken()
    }

    /**
     * Needs both a stored token and a logged-in user; otherwise it returns silently and nothing is
     * sent.
     */
    fun sendToken() {
        val pushToken = getPushToken() ?: return
        val user = user ?: return

        val app = BaseApplication.instance.app
        val version = BaseApplication.instance.getVersion()
        // Taken from the filled user, so the current region id is used when the stored user has
        // none.
        val userRegionId = user.general?.regionId

        val tokenRequest = NotificationAPI.TokenRequest(
            app,
            version,
            token = pushToken,
            regionId = userRegionId
        )

        NetworkServices.getInstance().notificationAPI
            .postToken(tokenRequest)
            .subscribeOnce {
                it.onSuccess {
                    log("Token sent to server.")
                }
                it.onError {
                    log("Could not send token: $it")
                }
            }
    }
    //endregion

    //region Access Token
    private val accessTokenKey = "accessToken"

    fun getAccessToken(): String? {
        return getString(accessTokenKey)
    }

    fun setAccessToken(accessToken: String?) {
        putString(accessTokenKey, accessToken)
    }

    /**
     * Does nothing without a stored token.
     */
    fun renewAccessToken() {
        val accessToken = getAccessToken() ?: return
        NetworkServices.getInstance().authAPI
            .renewToken()
            .subscribeOnce {
                it.onSuccess { authResponse ->
                    val currentAccessToken = getAccessToken()
                    // Saves the renewed token only if the stored one is unchanged; if the session
                    // was cleared or another token was set meanwhile, the response is dropped and
                    // the newer state is kept.
                    if (accessToken == currentAccessToken) {
                        setAccessToken(authResponse.token)
                    }

                }
            }
    }
    //endregion

    //region Logout
    fun clearSession() {
        // Clearing the user here emits false to getUserUpdated before the region and visitor data
        // are cleared and onLogout runs.
        setAccessToken(null)
        setUser(null)
        setOfflineMode(null)
        VisitorManager.instance.clear()
        RegionManager.getInstance().clear()

        BaseApplication.instance.onLogout()
    }
    //endregion

    //region DeviceInfo (Asset)
    private val assetKey = "asset"

    /**
     * Parsed from JSON on each call, and the user getter calls it on each access.
     */
    fun getDeviceInfo(): Asset? {
        val assetString = getString(assetKey) ?: return null
        val moshi = this.moshi
        return moshi.adapter(Asset::class.java).fromJson(assetString)
    }

    fun setDeviceInfo(asset: Asset?) {
        val moshi = this.moshi
        putString(assetKey, moshi.adapter(Asset::class.java).toJson(asset))
    }
    //endregion

    //region Singleton
    companion object {
        /**
         * Calling getInstance before any instance has been built throws, because lateinit is not
         * yet set; a later construction replaces the instance.
         */
        private lateinit var instance: PersistenceServices
        fun getInstance() = instance
    }

    init {
        // Set before load so the singleton exists even if loading fails.
        instance = this
        load()
    }
    //endregion

    //region Log
    private fun log(message: String) {
        // Verbose level, under this class's name as tag.
        Log.v("PersistenceServices", message)
    }
    //endregion
}
