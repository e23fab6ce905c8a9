package com.galvivo.base

import android.content.Context
import com.prilerex.hivecore.HiveCoreInitProvider
import java.io.IOException
import java.util.Properties

/**
 * A named key/value store kept in an app-private file "<name>.props". Values set are seen at once
 * by getValue; only writeProperties() puts them on disk. Setting null or "" removes the key unless
 * PropertySaveOption.SaveEmptyString is given.
 */
class Property(private val name: String) {

    enum class PropertySaveOption {
        RemoveEmptyString,
        SaveEmptyString,
    }

    private val properties = Properties()
    /**
     * Stays false while no init context exists, so load() is retried on the next call.
     */
    private var loaded = false

    private val fileName: String
        get() = "$name.props"

    @Synchronized
    private fun load() {
        if (loaded) return
        val context = context() ?: return
        // Set before reading, so a missing file is tried only once. The file is loaded over values
        // set before the context existed, and file values win on the same key.
        loaded = true
        try {
            context.openFileInput(fileName).use { properties.load(it) }
        } catch (e: IOException) {
            // No saved store yet: start empty.
        }
    }

    @Synchronized
    fun getValue(key: String): String? {
        load()
        return properties.getProperty(key)
    }

    @Synchronized
    fun getValue(key: String, defaultValue: String): String {
        return getValue(key) ?: defaultValue
    }

    fun setValue(key: String, value: String?) {
        setValue(key, value, PropertySaveOption.RemoveEmptyString)
    }

    @Synchronized
    fun setValue(key: String, value: String?, option: PropertySaveOption) {
        load()
        // null always removes the key. "" removes it unless SaveEmptyString is given.
        if (value == null || (value.isEmpty() && option != PropertySaveOption.SaveEmptyString)) {
            properties.remove(key)
        } else {
            properties.setProperty(key, value)
        }
    }

    @Synchronized
    fun removeValue(key: String) {
        load()
        properties.remove(key)
    }

    @Synchronized
    fun writeProperties(): Boolean {
        load()
        // False when no context exists or the write failed. The values stay in memory either way.
        val context = context() ?: return false
        return try {
            // MODE_PRIVATE replaces the whole file with the current contents.
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use { properties.store(it, null) }
            true
        } catch (e: IOException) {
            false
        }
    }

    private fun context(): Context? =
        if (HiveCoreInitProvider.isInitContextInitialized()) HiveCoreInitProvider.getInitContext() else null

    companion object {
        /** The SDK's main store. Java reaches it as Property.Companion.getINSTANCE(). */
        val INSTANCE = Property("hive")

        /** Second name of the companion used by the game-module layer (C2SModuleSns). */
        @JvmField
        val Companion_2 = this
    }
}
