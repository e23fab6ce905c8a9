package com.prilerex.hivecore

/** The app that hosts the SDK. */
object Product {
    /** The app's versionName, or null before the context is known. */
    val buildVersion: String?
        get() = try {
            // Reading initContext before the provider has run throws; the catch turns that into
            // null.
            val context = HiveCoreInitProvider.initContext
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
}
