package com.galvivo.ui.promotion

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.prilerex.hivecore.Scheme
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import org.json.JSONObject

/**
 * Shows a stack of promotion pages (PromotionView), the first on top. Closing the last page
 * closes the dialog through its listener. Pages that the player turned off with the
 * "offauto" scheme stay hidden until that time is over, unless the dialog is forced.
 */
class PromotionDialog private constructor(val activity: Activity, private val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
                                          private val listener: PromotionDialogListener, private val isForced: Boolean,
                                          private val schemeEventFunc: (Scheme) -> Boolean,
                                          private val generatePostDataFunc: (PromotionView.WebViewInfo, String) -> String)
    : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {

    interface PromotionDialogListener {
        fun needDialogClosed(result: ResultAPI, scheme: String)
        fun needDialogClosed(result: ResultAPI)
        fun onDialogShow()
        fun onPlaybackStart(result: ResultAPI)
        fun onPlaybackFinish(result: ResultAPI)
    }

    class Builder(private val activity: Activity, private val list: ArrayList<PromotionView.WebViewInfo>, private val listener: PromotionDialogListener) {
        private var isForced = false
        private var schemeEventFunc: (Scheme) -> Boolean = { false }
        private var generatePostDataFunc: (PromotionView.WebViewInfo, String) -> String = { _, _ -> JSONObject().toString() }

        fun setForced(isForced: Boolean) = apply { this.isForced = isForced }

        fun setSchemeEventFunc(func: (Scheme) -> Boolean) = apply { schemeEventFunc = func }

        fun setGeneratePostDataFunc(func: (PromotionView.WebViewInfo, String) -> String) = apply { generatePostDataFunc = func }

        fun build(): PromotionDialog {
            val shown = if (isForced) list else ArrayList(list.filter { !isOffAuto(it) })
            return PromotionDialog(activity, shown, listener, isForced, schemeEventFunc, generatePostDataFunc)
        }
    }

    companion object {
        private const val OFFAUTO_KEY = "promotion_offauto_"
        private const val DAY_MS = 24L * 60 * 60 * 1000

        /** Hides the page whose pid or content key is [key] for [value] days. */
        fun memorizeOffAutoParams(key: String, value: Int) {
            Property.INSTANCE.setValue(OFFAUTO_KEY + key, (System.currentTimeMillis() + value * DAY_MS).toString())
            Property.INSTANCE.writeProperties()
        }

        internal fun isOffAuto(info: PromotionView.WebViewInfo): Boolean {
            return listOf(info.pid.toString(), info.contentKey).any { key ->
                val until = Property.INSTANCE.getValue(OFFAUTO_KEY + key)?.toLongOrNull() ?: 0
                System.currentTimeMillis() < until
            }
        }
    }

    private val root = FrameLayout(activity)
    private val views = ArrayList<PromotionView>()

    init {
        window?.setBackgroundDrawable(ColorDrawable(Color.argb(160, 0, 0, 0)))
        setContentView(root)
        setCancelable(false)
        setOnShowListener { listener.onDialogShow() }
        for (info in webViewInfoList.reversed()) {
            addView(info)
        }
    }

    private fun addView(info: PromotionView.WebViewInfo) {
        val view = PromotionView(activity, info, generatePostDataFunc(info, if (isForced) "on" else "off"), schemeEventFunc) { closeView() }
        views.add(view)
        root.addView(view, layoutParamsOf(info))
    }

    private fun layoutParamsOf(info: PromotionView.WebViewInfo): FrameLayout.LayoutParams {
        if (info.isFullScreen) {
            return FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val metrics = activity.resources.displayMetrics
        return FrameLayout.LayoutParams(metrics.widthPixels * 9 / 10, metrics.heightPixels * 9 / 10, Gravity.CENTER)
    }

    override fun show() {
        if (views.isEmpty()) {
            listener.needDialogClosed(ResultAPI())
            return
        }
        super.show()
    }

    /** Fits the pages to the screen again (after a rotation). */
    fun resizeLayout() {
        for (view in views) {
            view.layoutParams = layoutParamsOf(view.webViewInfo)
        }
    }

    /** Dismisses the dialog and frees its pages, without telling the listener. */
    fun dismissMercury() {
        for (view in views) {
            view.destroy()
        }
        views.clear()
        root.removeAllViews()
        if (isShowing) dismiss()
    }

    /** Closes the top page; the dialog closes with the last one. */
    fun closeView() {
        val top = views.lastOrNull() ?: return listener.needDialogClosed(ResultAPI())
        views.remove(top)
        root.removeView(top)
        top.destroy()
        if (views.isEmpty()) listener.needDialogClosed(ResultAPI())
    }

    /** Goes back in the top page's history, else closes the dialog with [host] ("goback"). */
    fun closeView(host: String) {
        val top = views.lastOrNull()
        if (top != null && top.webView.canGoBack()) {
            top.webView.goBack()
        } else {
            listener.needDialogClosed(ResultAPI(), host)
        }
    }

    fun closeViewAll() {
        listener.needDialogClosed(ResultAPI())
    }

    /** Opens [query] (a URL) as a new full-screen page on top of the current one. */
    fun showNewFullScreenView(query: String) {
        val top = views.lastOrNull()?.webViewInfo
        val json = JSONObject()
        json.put("url", query)
        json.put("type_webview", top?.typeWebView ?: "")
        json.put("content_key", top?.contentKey ?: "")
        json.put("pid", top?.pid ?: 0)
        json.put("style", "fullscreen")
        addView(PromotionView.WebViewInfo(json))
    }

    fun onPlaybackStart(result: ResultAPI) {
        listener.onPlaybackStart(result)
    }

    fun onPlaybackFinish(result: ResultAPI) {
        listener.onPlaybackFinish(result)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        closeView()
    }
}
