package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl

/**
 * One identity provider (IdP) that a player can sign in with or link: it logs in on the provider's
 * SDK or page and keeps the provider's user id and token, which AuthV4Network sends as idp_user_id
 * and idp_token. getInstance gives one adapter per supported type and null for the rest.
 */
abstract class AuthV4ProviderAdapter(val providerType: ProviderType) {

    /** The type sent to the server as idp_id. */
    open val idpType: ProviderType get() = providerType
    var userId: String? = null
    var userToken: String? = null
    /**
     * null unless the provider overrides it.
     */
    open val idpAppId: String? get() = null

    interface ProviderLoginListener {
        fun onProviderLogin(resultAPI: ResultAPI?, idpUserToken: String?)
    }

    interface ProviderLogoutListener {
        fun onProviderLogout()
    }

    interface ProviderFriendsListener {
        fun onProviderFriends(resultAPI: ResultAPI, friends: ArrayList<AuthV4.ProviderFriend>?)
    }

    interface ProviderGetProfileListener {
        fun onGetProfile(resultAPI: ResultAPI, result: AuthV4.ProviderProfile?)
    }

    abstract fun login(listener: ProviderLoginListener)

    abstract fun logout(listener: ProviderLogoutListener)

    open fun getFriends(listener: ProviderFriendsListener) {
        listener.onProviderFriends(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "$providerType has no friends list."), null)
    }

    open fun getProfile(listener: ProviderGetProfileListener) {
        // By default reports success with no profile.
        listener.onGetProfile(ResultAPI(), null)
    }

    /**
     * Keeps the logged-in account. When the device account differs from the one seen before, the
     * game's provider-changed listener is told.
     */
    protected fun onLoggedIn(newUserId: String, newUserToken: String?) {
        val oldUserId = userId
        userId = newUserId
        userToken = newUserToken
        // A first login (no earlier id) does not notify; only a change of account does.
        if (oldUserId != null && oldUserId != newUserId) {
            LoggerImpl.i(AuthV4.TAG, "[$providerType] device account changed.")
            AuthV4Impl.getCheckProviderListener()?.onDeviceProviderInfo(ResultAPI(), AuthV4.ProviderInfo(providerType, newUserId))
        }
    }

    protected fun onLoggedOut() {
        userId = null
        userToken = null
    }

    companion object {
        /**
         * One adapter per type, made on first use; getInstance and allLogout both lock the
         * companion.
         */
        private val instances = HashMap<ProviderType, AuthV4ProviderAdapter>()

        @JvmStatic
        @Synchronized
        fun getInstance(providerType: ProviderType): AuthV4ProviderAdapter? {
            instances[providerType]?.let { return it }
            val adapter: AuthV4ProviderAdapter = when (providerType) {
                ProviderType.GOOGLE -> AuthV4ProviderGoogle()
                ProviderType.FACEBOOK -> AuthV4ProviderFacebook()
                ProviderType.HIVE -> AuthV4ProviderHive()
                else -> return null
            }
            instances[providerType] = adapter
            return adapter
        }

        @JvmStatic
        fun login(providerType: ProviderType, listener: ProviderLoginListener) {
            val adapter = getInstance(providerType)
            if (adapter == null) {
                // No adapter for the type: NOT_SUPPORTED with no token, and no login is tried.
                listener.onProviderLogin(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "$providerType"), null)
                return
            }
            adapter.login(listener)
        }

        /** Logs out every adapter made so far, then calls the listener once. */
        @JvmStatic
        fun allLogout(listener: ProviderLogoutListener) {
            // Copied under the lock so adapters made during logout do not disturb the loop.
            val adapters = synchronized(this) { ArrayList(instances.values) }
            var remaining = adapters.size
            if (remaining == 0) {
                listener.onProviderLogout()
                return
            }
            for (adapter in adapters) {
                adapter.logout(object : ProviderLogoutListener {
                    override fun onProviderLogout() {
                        // Counted under the lock, as callbacks may come on any thread; with 3
                        // adapters the listener fires on the third callback.
                        val done = synchronized(this@Companion) { --remaining == 0 }
                        if (done) listener.onProviderLogout()
                    }
                })
            }
        }
    }
}
