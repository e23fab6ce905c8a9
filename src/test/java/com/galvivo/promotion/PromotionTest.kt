package com.galvivo.promotion

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.plugin.HivePlugin
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.promotion.PromotionDialog
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.news.NewsV2Activity
import com.galvivo.userengagement.UserEngagementEvent
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import org.json.JSONObject
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import testhost.TestHost

/** Robolectric's WebView records loaded URLs but not POSTed ones; the promotion pages are POSTed. */
@Implements(WebView::class)
class PostedWebView : ShadowWebView() {
    var postData = ""

    @Implementation
    protected fun postUrl(url: String, data: ByteArray) {
        loadUrl(url)
        postData = String(data)
    }
}

/** The promotion jobs as the game calls them after AuthV4 setup and sign-in, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostedWebView::class])
class PromotionTest {
    private lateinit var host: TestHost
    private var ui: ActivityController<HiveUiActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()
    private val views = ArrayList<Pair<ResultAPI, Promotion.PromotionViewResultType>>()
    private val viewListener = object : Promotion.PromotionViewListener {
        override fun onPromotionView(result: ResultAPI, promotionEventType: Promotion.PromotionViewResultType) {
            views.add(result to promotionEventType)
        }
    }

    @Before
    fun setUp() {
        host = TestHost()
        Property.INSTANCE.removeValue("offautonews")
        host.signInGuest()
    }

    @After
    fun tearDown() {
        var signedOut = false
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                signedOut = true
            }
        })
        TestHost.await { signedOut }
        ui?.destroy()
        // The analytics queue outlives the test: its logs reach this server before it stops. Sends after
        // the first batch wait a second, and Robolectric's clock passes only on request.
        for (i in 0 until 100) {
            if (AnalyticsImpl.remainAnalyticsLogCount() == 0) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(50)
        }
        host.stop()
    }

    @Test
    fun bannerOpensTheStandInPageInADialog() {
        val page = Shadow.extract<PostedWebView>(openBanner())
        assertEquals("banner_detail", JSONObject(page.postData).getJSONObject("promotion").getString("type_webview"))
        assertEquals(listOf(Promotion.PromotionViewResultType.OPENED), views.map { it.second })

        (ShadowDialog.getLatestDialog() as PromotionDialog).window!!.decorView.all().filterIsInstance<Button>().single().performClick()
        assertEquals(Promotion.PromotionViewResultType.CLOSED, views.last().second)
        assertTrue(HiveUiActivity.current!!.isFinishing)
    }

    @Test
    fun newsOpensTheBoardWithTheStandInTabs() {
        awaitNavigation()
        Promotion.showPromotion(Promotion.PromotionViewType.NEWS, false, viewListener)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(NewsV2Activity::class.java.name, started.component?.className)
        assertEquals(Promotion.PromotionViewResultType.OPENED, views.single().second)

        val news = Robolectric.buildActivity(NewsV2Activity::class.java, started).setup()
        val tabs = news.get().window.decorView.all().filter { it.javaClass == TextView::class.java }.map { it as TextView }.toList()
        assertEquals(listOf("Events", "Notices"), tabs.map { it.text.toString() })
        news.get().window.decorView.all().filter { it.hasOnClickListeners() && it !is TextView }.first().performClick()
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith(host.server.baseUrl() + "/PromotionV2/page?pid="))
        tabs[1].performClick()
        val notice = Shadow.extract<PostedWebView>(news.get().window.decorView.all().filterIsInstance<WebView>().single())
        assertTrue(notice.lastLoadedUrl, notice.lastLoadedUrl.startsWith(host.server.baseUrl() + "/PromotionV2/page?pid="))

        news.destroy()
        assertEquals(Promotion.PromotionViewResultType.CLOSED, views.last().second)
    }

    @Test
    fun badgeInfoListsTheContentsNotOpenedSince() {
        var badges: List<Promotion.PromotionBadge>? = null
        val listener = object : Promotion.PromotionBadgeInfoListener {
            override fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<Promotion.PromotionBadge>?) {
                badges = badgeInfoList
            }
        }
        Promotion.getBadgeInfo(listener)
        TestHost.await { badges != null }
        assertTrue(badges!!.any { it.target == Promotion.PromotionBadgeTarget.NOTICE && it.badgeType == "new" })

        Thread.sleep(1000) // badge times are in seconds
        Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, true, viewListener)
        badges = null
        Promotion.getBadgeInfo(listener)
        TestHost.await { badges != null }
        assertTrue(badges!!.none { it.target == Promotion.PromotionBadgeTarget.NOTICE })
    }

    @Test
    fun bannerInfoReachesTheEngineWithTheStandInBanners() {
        var answer: JSONObject? = null
        val engine = object : HivePlugin() {
            override fun callEngine(targetObject: String, message: String) {
                answer = JSONObject(message)
            }
        }
        engine.executeNative(JSONObject().put("class", "Promotion").put("method", "getBannerInfo").put("handler", 3)
                .put("targetObject", "game").put("campaignType", "event").put("bannerType", "great").toString())
        TestHost.await { answer != null }
        assertEquals(3, answer!!.getInt("handler"))
        assertEquals(0, answer!!.getJSONObject("resultAPI").getInt("code"))
        val banners = answer!!.getJSONArray("bannerInfoList")
        assertEquals(2, banners.length())
        val banner = banners.getJSONObject(0)
        assertEquals("great", banner.getString("typeBanner"))
        assertEquals(host.server.baseUrl() + "/PromotionV2/page?pid=" + banner.getInt("pid"), banner.getString("linkUrl"))
    }

    @Test
    fun viewInfoGivesThePageAndItsPostData() {
        var info: List<Promotion.PromotionViewInfo>? = null
        Promotion.getViewInfo(Promotion.PromotionCustomType.VIEW, "event7", object : Promotion.PromotionViewInfoListener {
            override fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<Promotion.PromotionViewInfo>?) {
                info = viewInfo
            }
        })
        TestHost.await { info != null }
        val view = info!!.single()
        assertTrue(view.url, view.url.startsWith(host.server.baseUrl() + "/PromotionV2/page?pid="))
        val post = JSONObject(view.postString)
        assertEquals("event7", post.getJSONObject("promotion").getString("content_key"))
        assertEquals(AuthV4.getPlayerInfo()!!.playerId.toString(), post.getString("vid"))
    }

    @Test
    fun appInvitationDataComesFromTheStandIn() {
        var data: Promotion.AppInvitationData? = null
        Promotion.getAppInvitationData(object : Promotion.AppInvitationDataListener {
            override fun onAppInvitationData(result: ResultAPI, appInvitationData: Promotion.AppInvitationData?) {
                data = appInvitationData
            }
        })
        TestHost.await { data != null }
        assertEquals("Play with me!", data!!.inviteMessage)
        assertEquals(data!!.inviteCommonLink, String(data!!.qrcode!!))
        assertTrue(data!!.inviteCommonLink.startsWith(host.server.baseUrl() + "/invite/"))
        assertEquals(3, data!!.stageCampaignList.single().goalTotal)
        assertEquals(5, data!!.eachCampaignList.single().limit)
    }

    @Test
    fun nativeReviewAsksWithTheStandInLabelsAndOpensTheReviewPage() {
        Promotion.showNativeReview()
        TestHost.await { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Enjoying the game?", shadowOf(dialog).title)
        assertEquals("Review", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.await { !dialog.isShowing }
        assertEquals(host.server.baseUrl() + "/PromotionV2/page?review", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun exitPopupAnswersNeedToExit() {
        Promotion.showExit(viewListener)
        TestHost.await { views.isNotEmpty() }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.await { views.size == 2 }
        assertEquals(listOf(Promotion.PromotionViewResultType.OPENED, Promotion.PromotionViewResultType.NEED_TO_EXIT), views.map { it.second })
    }

    @Test
    fun uaShareCopiesTheInvitationLink() {
        var shared: ResultAPI? = null
        Promotion.showUAShare("Play with me!", host.server.baseUrl() + "/invite/1", object : Promotion.PromotionShareListener {
            override fun onPromotionShare(result: ResultAPI) {
                shared = result
            }
        })
        TestHost.await { ShadowDialog.getLatestDialog() is PromotionUAShareDialog }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.window!!.decorView.all().filterIsInstance<PromotionUAShareButton>().single { it.getButtonSNSType() == PromotionUAShareDialog.SnsType.URL }.performClick()
        TestHost.await { shared != null }
        assertTrue(shared!!.isSuccess())
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(host.server.baseUrl() + "/invite/1", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun videoplaySchemeOpensTheVideoActivityAndReportsItsEnd() {
        val page = openBanner()
        val ui = HiveUiActivity.current!!
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "hivepromotion://videoplay?77|3|10|https://youtu.be/abcDEF")
        val video = shadowOf(ui).nextStartedActivityForResult
        assertEquals(PromotionVideoActivity::class.java.name, video.intent.component?.className)
        assertEquals("abcDEF", video.intent.getStringExtra("videoId"))
        assertEquals(Promotion.PromotionViewResultType.START_PLAYBACK, views.last().second)
        // the video activity hands the video on to the web player, which sets up its YouTube view
        val player = shadowOf(Robolectric.buildActivity(PromotionVideoActivity::class.java, video.intent).setup().get()).nextStartedActivityForResult
        assertEquals("abcDEF", player.intent.getStringExtra("videoId"))
        val web = Robolectric.buildActivity(PromotionWebVideoActivity::class.java, player.intent).setup().get()
        assertEquals(1, web.window.decorView.all().filterIsInstance<YouTubePlayerView>().count())

        shadowOf(ui).receiveResult(video.intent, Activity.RESULT_OK,
                Intent().putExtra("result", PromotionVideoActivity.VIDEO_PLAY_FINISHED).putExtra("pid", "77"))
        assertEquals(Promotion.PromotionViewResultType.FINISH_PLAYBACK, views.last().second)
        assertEquals(ResultAPI.Code.PromotionFinishPlayback, views.last().first.code)
    }

    @Test
    fun processedUriReachesTheEngagementListener() {
        val events = ArrayList<String>()
        Promotion.setEngagementListener(object : Promotion.EngagementListener {
            override fun onEngagement(result: ResultAPI, engagementEventType: Promotion.EngagementEventType,
                                      engagementEventState: Promotion.EngagementEventState, param: JSONObject?) {
                events.add("${engagementEventType.name} ${engagementEventState.name} ${param ?: ""}")
            }
        })
        Promotion.setEngagementReady(false)
        assertTrue(Promotion.setEngagementReady(true).isSuccess())
        assertTrue(Promotion.processURI("mygame://game/reward?item=gem"))
        TestHost.await { events.size == 4 }
        assertEquals(listOf("EVENT_TYPE BEGIN ", "EVENT START {\"api\":\"\\/reward\",\"param\":\"item=gem\"}",
                "EVENT END {\"api\":\"\\/reward\",\"param\":\"item=gem\"}", "EVENT_TYPE FINISH "), events)
    }

    @Test
    fun newsIsHiddenForTheRestOfTheDayAfterDontShowTodayUnlessForced() {
        awaitNavigation()
        Promotion.showPromotion(Promotion.PromotionViewType.NEWS, false, viewListener)
        val news = Robolectric.buildActivity(NewsV2Activity::class.java, shadowOf(app).nextStartedActivity).setup()
        news.get().window.decorView.all().filterIsInstance<Button>().single { it.text == "Don't show again today" }.performClick()
        assertTrue(news.get().isFinishing)
        views.clear()

        Promotion.showPromotion(Promotion.PromotionViewType.NEWS, false, viewListener)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertTrue(views.single().first.isSuccess() && views.single().second == Promotion.PromotionViewResultType.CLOSED)
        Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, false, viewListener)
        assertEquals("notice", shadowOf(app).nextStartedActivity.getStringExtra("type"))
        Promotion.showPromotion(Promotion.PromotionViewType.NEWS, true, viewListener)
        val forced = shadowOf(app).nextStartedActivity
        assertEquals("news", forced.getStringExtra("type"))
        assertTrue(forced.getBooleanExtra("isForced", false))
    }

    @Test
    fun offautoSchemeHidesThePageFromLaterBanners() {
        val webView = openBanner()
        val pid = JSONObject(Shadow.extract<PostedWebView>(webView).postData).getJSONObject("promotion").getInt("pid")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "hivepromotion://offauto?$pid|1"))
        assertEquals(Promotion.PromotionViewResultType.CLOSED, views.last().second)
        views.clear()

        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, viewListener)
        TestHost.await { shadowOf(app).peekNextStartedActivity() != null }
        ui = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(listOf(Promotion.PromotionViewResultType.CLOSED), views.map { it.second })
        Property.INSTANCE.removeValue("promotion_offauto_$pid")
    }

    @Test
    fun videoplaySchemeReadsYouTubeIdsAndNeedsFourParameters() {
        val webView = openBanner()
        val client = shadowOf(webView).webViewClient
        val ui = shadowOf(HiveUiActivity.current!!)
        assertTrue(client.shouldOverrideUrlLoading(webView, "c2smercury://videoplay?5|0|-1|https://www.youtube.com/watch?v=w4tch"))
        assertEquals("w4tch", ui.nextStartedActivityForResult.intent.getStringExtra("videoId"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "hivepromotion://videoplay?5|0|-1|https://example.invalid/video.mp4"))
        assertEquals(null, ui.nextStartedActivityForResult.intent.getStringExtra("videoId"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "hivepromotion://videoplay?5|0|-1"))
        assertEquals(2, views.count { it.second == Promotion.PromotionViewResultType.START_PLAYBACK })
    }

    @Test
    fun engagementEventsWaitUntilReadyAndInterworkOnesGoFirst() {
        val webView = openBanner()
        val events = listenToEngagement()
        Promotion.setEngagementReady(false)
        assertTrue(Promotion.processURI("mygame://game/reward"))
        assertTrue(Promotion.processURI("mygame://hive/nosuchapi"))
        // a page's interwork link becomes an engagement event
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "interwork://hive/promotioncoupon?couponid=C1"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf<String>(), events)

        Promotion.setEngagementReady(true)
        TestHost.await { events.lastOrNull() == "EVENT_TYPE FINISH 0" }
        assertEquals(listOf("EVENT_TYPE BEGIN 0", "COUPON START 0", "COUPON END 0", "EVENT START 0", "EVENT END 0", "EVENT_TYPE FINISH 0"), events)

        events.clear()
        Promotion.processURI("interwork://hive/promotioncoupon?couponid=C1")
        TestHost.await { events.lastOrNull() == "EVENT_TYPE FINISH 0" }
        assertEquals("COUPON END ${ResultAPI.Code.UserEngagementResponseFail.value}", events[2])
    }

    @Test
    fun engagementUriNeedsAKnownHost() {
        assertFalse(Promotion.processURI("mygame://shop/reward"))
        assertFalse(Promotion.processURI("not an uri"))
        val event = UserEngagementEvent("interwork://hive/promotioncoupon?couponid=C%201&x=y#top")
        assertEquals(listOf("interwork", "hive", "/promotioncoupon", "couponid=C%201&x=y"), listOf(event.scheme, event.host, event.path, event.query))
        assertEquals(mapOf("couponid" to "C 1", "x" to "y"), event.hashMapQuery)
    }

    /** Engagement events as "TYPE STATE resultCode", in order. */
    private fun listenToEngagement(): ArrayList<String> {
        val events = ArrayList<String>()
        Promotion.setEngagementListener(object : Promotion.EngagementListener {
            override fun onEngagement(result: ResultAPI, engagementEventType: Promotion.EngagementEventType,
                                      engagementEventState: Promotion.EngagementEventState, param: JSONObject?) {
                events.add("${engagementEventType.name} ${engagementEventState.name} ${result.code.value}")
            }
        })
        return events
    }

    /** Waits for this server's news board data (tabs and banner lists) fetched after sign-in. */
    private fun awaitNavigation() {
        TestHost.await { NewsV2Activity.getNavigation()?.giftBoxIconUrl?.startsWith(host.server.baseUrl()) == true }
        TestHost.await { NewsV2Activity.getNavigation()!!.menuList[0].bannerList != null }
    }

    /** Shows the banner promotion as the game does, and returns its page in the dialog. */
    private fun openBanner(): WebView {
        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, viewListener)
        TestHost.await { shadowOf(app).peekNextStartedActivity() != null }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(HiveUiActivity::class.java.name, started.component?.className)
        ui = Robolectric.buildActivity(HiveUiActivity::class.java, started).setup()
        val dialog = ShadowDialog.getLatestDialog() as PromotionDialog
        assertTrue(dialog.isShowing)
        val webView = dialog.window!!.decorView.all().filterIsInstance<PromotionView>().single().webView
        val page = Shadow.extract<PostedWebView>(webView)
        assertTrue(page.lastLoadedUrl, page.lastLoadedUrl.startsWith(host.server.baseUrl() + "/PromotionV2/page?pid="))
        return webView
    }

    /** The views under this one, this one first. */
    private fun View.all(): Sequence<View> = sequenceOf(this) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())
}
