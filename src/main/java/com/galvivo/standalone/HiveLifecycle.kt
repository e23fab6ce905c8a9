package com.galvivo.standalone

import com.galvivo.Auth
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl

/**
 * The signed-in account and the sign-in state, for parts (IAPV4, analytics) that run on top of
 * Auth/AuthV4 or on their own (standalone). Listeners are told when the signed-in account is reset
 * (sign-out or reset).
 */
object HiveLifecycle {

    interface HiveLifecycleListener {
        fun onReset()
    }

    private val listeners = ArrayList<HiveLifecycleListener>()
    private var standAlone = true

    @get:JvmName("accountValue")
    @set:JvmName("accountValue")
    var account: Auth.Account = Auth.Account()

    fun getAccount(): Auth.Account = account

    fun setAccount(account: Auth.Account) {
        this.account = account
    }

    val isStandAlone: Boolean
        get() = standAlone

    fun setStandAlone(standAlone: Boolean) {
        this.standAlone = standAlone
    }

    val isInitialize: Boolean
        get() = AuthImpl.isInitialize

    val isSetup: Boolean
        get() = AuthV4Impl.isSetup()

    @Synchronized
    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun onSignIn(account: Auth.Account) {
        this.account = account
    }

    fun onSignOut() {
        synchronized(this) { ArrayList(listeners) }.forEach { it.onReset() }
    }
}
