package com.galvivo.base

import android.app.Activity
import android.content.ComponentName
import com.galvivo.HiveActivity
import com.nostra13.universalimageloader.core.ImageLoader
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: the app creates HiveInitProvider from the manifest, and the SDK is usable after it. */
@RunWith(RobolectricTestRunner::class)
class HiveInitProviderTest {
    @Test
    fun theManifestProviderStartsTheSdk() {
        // Robolectric, the host here, creates the provider that the manifest declares (its authority
        // comes from there), as Android does at the app's start.
        val provider = Robolectric.setupContentProvider(HiveInitProvider::class.java)
        // The expected authority must match the one the manifest declares, and changes with it.
        assertEquals("com.dalretor.eggmon.normal.freefull.google.global.android.common.resources.HiveInitProvider",
            RuntimeEnvironment.getApplication().packageManager.getProviderInfo(ComponentName(RuntimeEnvironment.getApplication(), HiveInitProvider::class.java), 0).authority)
        // The core init holds the application context, not the provider's own.
        assertSame(provider.context!!.applicationContext, HiveCoreInitProvider.initContext)
        // Must be updated whenever the SDK version changes.
        assertEquals("4.15.0.5", Configuration.sdkVersion)
        // The image loader is ready from the provider's start, before any activity.
        assertTrue(ImageLoader.getInstance().isInited)

        // The lifecycle listeners follow the game's activity.
        val activity = Robolectric.setupActivity(Activity::class.java)
        // No call from the game sets this. The lifecycle callbacks registered at start do.
        assertSame(activity, HiveActivity.recentActivity)
    }
}
