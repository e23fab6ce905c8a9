package com.galvivo.base

import android.content.Context
import com.prilerex.hivecore.HiveCoreInitProvider
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * Looks up the SDK's resources by name in the app's package. Ids are 0 and strings null when the
 * name is not found.
 */
object Resource {

    fun getString(name: String): String? {
        // null before the init context exists.
        if (!HiveCoreInitProvider.isInitContextInitialized()) return null
        val context = HiveCoreInitProvider.getInitContext()
        val id = getId(context, name, "string")
        // A resource id of 0 means no resource with this name.
        return if (id == 0) null else context.getString(id)
    }

    fun getLayoutId(context: Context, name: String): Int = getId(context, name, "layout")

    fun getViewId(context: Context, name: String): Int = getId(context, name, "id")

    fun getDrawableId(context: Context, name: String): Int = getId(context, name, "drawable")

    /** Loads the image into the image loader's caches so a later display needs no download. */
    fun loadImage(url: String?, options: DisplayImageOptions) {
        // Does nothing for a blank url or when the image loader has not been initialised.
        if (url.isNullOrBlank() || !ImageLoader.getInstance().isInited) return
        // No listener is given. The image only fills the caches.
        ImageLoader.getInstance().loadImage(url, options, null)
    }

    /**
     * getIdentifier returns 0 when the name is not found.
     */
    private fun getId(context: Context, name: String, type: String): Int =
        context.resources.getIdentifier(name, type, context.packageName)
}
