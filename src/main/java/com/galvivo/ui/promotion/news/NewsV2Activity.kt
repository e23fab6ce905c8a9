package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galvivo.base.Resource
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionNetwork
import com.nostra13.universalimageloader.core.ImageLoader
import org.json.JSONObject

/**
 * The native news / notice board: one tab per navigation menu, native banner lists or web pages,
 * a gift mark on the banners whose gifts are complete, a "don't show today" button (unless forced)
 * and a close button. Data comes from PromotionImpl.requestNavigation, cached in the companion.
 */
class NewsV2Activity : Activity() {

    interface ForceListener {
        fun onClickedForceButton(key: String)
        fun getSavedForceTime(key: String): String
    }

    interface ButtonClickedListener {
        fun onClose()
        fun onBanner(banner: BannerList.Banner)
    }

    /**
     * State shared by every instance. Set it before starting the activity: onCreate and selectTab
     * read navigation, and show no tabs while it is null.
     */
    companion object {
        private var navigation: Navigation? = null
        private var basePostData = JSONObject()
        private var forceListener: ForceListener? = null
        private var buttonClickedListener: ButtonClickedListener? = null
        private var giftPidList = ArrayList<Int>()

        /** Banners whose images are already in the image cache. */
        val downloadBannerList = ArrayList<BannerList.Banner>()

        fun getNavigation(): Navigation? = navigation

        fun setNavigation(navigation: Navigation) {
            this.navigation = navigation
        }

        fun setBasePostData(postData: JSONObject) {
            basePostData = postData
        }

        fun setOnForceListener(listener: ForceListener) {
            forceListener = listener
        }

        fun setOnButtonClickedListenr(listener: ButtonClickedListener) {
            buttonClickedListener = listener
        }

        fun setGiftPidList(list: ArrayList<Int>) {
            giftPidList = list
        }
    }

    private lateinit var content: FrameLayout
    private val tabs = ArrayList<TextView>()
    private var type = "news"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // type is the key handed to forceListener when "don't show today" is tapped; it defaults
        // to "news".
        type = intent.getStringExtra("type") ?: "news"
        // Without the extra, the board is shown in portrait.
        requestedOrientation = if (intent.getBooleanExtra("isPortrait", true)) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                               else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.WHITE)

        val topBar = LinearLayout(this)
        topBar.gravity = Gravity.CENTER_VERTICAL
        val giftIcon = ImageView(this)
        ImageLoader.getInstance().displayImage(navigation?.giftBoxIconUrl, giftIcon)
        topBar.addView(giftIcon, LinearLayout.LayoutParams(dp(40), dp(40)))
        val tabScroll = HorizontalScrollView(this)
        val tabBar = LinearLayout(this)
        tabScroll.addView(tabBar)
        topBar.addView(tabScroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val closeButton = Button(this)
        closeButton.text = Resource.getString("promotion_close") ?: "X"
        closeButton.setOnClickListener { finish() }
        topBar.addView(closeButton)
        root.addView(topBar)

        content = FrameLayout(this)
        // Weight 1 with zero height gives the content area all the space between the top bar and
        // the optional today button.
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // A forced board has no "don't show today" button, so only the close button or a banner
        // closes it.
        if (!intent.getBooleanExtra("isForced", false)) {
            val todayButton = Button(this)
            todayButton.text = Resource.getString("promotion_news_dont_show_today") ?: ""
            // The listener is told before finish(), so the choice is recorded even though the
            // activity is closing.
            todayButton.setOnClickListener {
                forceListener?.onClickedForceButton(type)
                finish()
            }
            root.addView(todayButton)
        }
        setContentView(root)

        val menuList = navigation?.menuList ?: ArrayList()
        // The tab's index is the menu's index; selectTab looks the menu up again by it.
        for ((index, menu) in menuList.withIndex()) {
            val tab = TextView(this)
            tab.text = menu.title
            tab.setPadding(dp(12), dp(8), dp(12), dp(8))
            tab.setOnClickListener { selectTab(index) }
            tabs.add(tab)
            tabBar.addView(tab)
        }
        // With no menus, no tab is selected and the content area stays empty.
        if (menuList.isNotEmpty()) selectTab(0)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Highlights the chosen tab, then rebuilds the content from scratch. A menu is shown natively
     * only when area is "native" and accept is "banner". Any other menu, including one without
     * contents, is shown as a web page.
     */
    private fun selectTab(index: Int) {
        for ((i, tab) in tabs.withIndex()) {
            tab.setBackgroundColor(if (i == index) Color.rgb(30, 100, 200) else Color.LTGRAY)
            tab.setTextColor(if (i == index) Color.WHITE else Color.BLACK)
        }
        content.removeAllViews()
        // An index past the menu list leaves the content area empty.
        val menu = navigation?.menuList?.getOrNull(index) ?: return
        val contents = menu.contents
        if (contents != null && contents.area == "native" && contents.accept == "banner") {
            content.addView(bannerListView(menu))
        } else {
            // Missing contents give an empty URL.
            content.addView(webView(contents?.url ?: ""))
        }
    }

    private fun bannerListView(menu: PromotionNetwork.Menu): ScrollView {
        val scroll = ScrollView(this)
        val list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        scroll.addView(list)
        for (banner in menu.bannerList?.bannerList ?: ArrayList()) {
            val item = FrameLayout(this)
            val image = ImageView(this)
            image.adjustViewBounds = true
            ImageLoader.getInstance().displayImage(banner.image, image)
            item.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The gift mark uses the same icon as the top bar, and only banners whose pid is in
            // giftPidList get it.
            if (giftPidList.contains(banner.pid)) {
                val gift = ImageView(this)
                ImageLoader.getInstance().displayImage(navigation?.giftBoxIconUrl, gift)
                item.addView(gift, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.TOP or Gravity.END))
            }
            item.setOnClickListener { onBanner(banner) }
            list.addView(item, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        return scroll
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun webView(url: String): WebView {
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The page is loaded by POST, with basePostData's JSON text as the UTF-8 body.
        webView.postUrl(url, basePostData.toString().toByteArray(Charsets.UTF_8))
        return webView
    }

    // web links open in the browser; other links are engagement URIs
    private fun onBanner(banner: BannerList.Banner) {
        // The listener hears of every tap, even when the link is blank and nothing opens.
        buttonClickedListener?.onBanner(banner)
        val link = banner.link
        if (link.startsWith("http://") || link.startsWith("https://")) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } else if (link.isNotBlank()) {
            // The board is closed before the URI is processed.
            finish()
            PromotionImpl.processURI(link)
        }
    }

    override fun onDestroy() {
        // Runs on every destroy, whether the close button, the today button, a banner or the
        // system ended the activity.
        buttonClickedListener?.onClose()
        super.onDestroy()
    }
}
