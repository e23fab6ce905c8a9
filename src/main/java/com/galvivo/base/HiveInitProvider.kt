/*
 * Runs SDK start-up when the provider is created. It records the SDK version and registers
 * HiveSdkLifecycle for both activity and lifecycle events in non-standalone mode. It then prepares
 * the security provider and the shared image loader.
 */
package com.galvivo.base

import android.os.Build
import android.util.Log

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.google.android.gms.security.ProviderInstaller
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.standalone.HiveLifecycle
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType

class HiveInitProvider : HiveCoreInitProvider() {
    private val TAG = HiveInitProvider::class.java.simpleName
    override fun onCreate(): Boolean {
        super.onCreate()
        Configuration.setSdkVersion("4.15.0.5")
        HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)
        HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)
        HiveLifecycle.setStandAlone(false)

        context?.let {
            Log.i(TAG, "$TAG  initialization successful")
            // Only below Lollipop does it ask Google Play services to install an updated security
            // provider; any failure is ignored so that start-up continues.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    ProviderInstaller.installIfNeeded(it)
                } catch (e: Exception) { }
            }
        }

        val config: ImageLoaderConfiguration.Builder = ImageLoaderConfiguration.Builder(context).apply {
            // NORM_PRIORITY is 5, so loader threads run at priority 3, below normal work.
            threadPriority(Thread.NORM_PRIORITY - 2)
            denyCacheImageMultipleSizesInMemory()
            // Disk cache files are named by an MD5 hash of the image URI.
            diskCacheFileNameGenerator(Md5FileNameGenerator())
            diskCacheSize(50 * 1024 * 1024) // 50 MiB
            tasksProcessingOrder(QueueProcessingType.FIFO)
        }
        // This must run before other code calls ImageLoader.getInstance() to load images.
        ImageLoader.getInstance().init(config.build())
        return false
    }
}
