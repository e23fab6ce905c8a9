package com.prilerex.hivecore

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Created by Android before the app starts (through its subclass com.galvivo.base.HiveInitProvider
 * in the manifest): keeps the application context for the core and starts the cookie sync.
 */
open class HiveCoreInitProvider : ContentProvider() {
    companion object {
        private lateinit var appContext: Context

        @JvmStatic
        var initContext: Context
            @JvmName("initContext") get() = appContext
            set(value) { appContext = value }

        @JvmStatic
        fun getInitContext(): Context = appContext

        @JvmStatic
        fun isInitContextInitialized() = ::appContext.isInitialized
    }

    override fun onCreate(): Boolean {
        // The application context is kept rather than the provider's own. A null application
        // context falls back to the context itself.
        context?.let { initContext = it.applicationContext ?: it }
        CookieManager.startSync()
        return true
    }

    /**
     * The provider serves no data, and every query or change does nothing.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
