package testhost

import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.FacebookSdk
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.HiveInitProvider
import com.galvivo.base.Property
import com.prilerex.hivecore.Configuration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import server.StandInServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * The host's part in the job tests, as in the example: Android starts the app from its manifest
 * (the provider), the user has granted the app's permissions, the game's activity runs, and the
 * configuration points at the server stand-in.
 */
class TestHost {
    /**
     * Starts on construction. Call stop() when done.
     */
    val server: StandInServer = StandInServer.start()
    val activity: Activity

    init {
        Configuration.serverUrl = server.baseUrl()
        // A new install in a new process: nothing set up, and no player kept by an earlier test of this JVM.
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        AuthV4Impl.memoryReset()
        // Static private flags, hence the null target. Without this reset, a later test would skip
        // setup and initialization.
        AuthV4Impl::class.java.getDeclaredField("isSetup").apply { isAccessible = true }.setBoolean(null, false)
        AuthImpl::class.java.getDeclaredField("isInitialize").apply { isAccessible = true }.setBoolean(null, false)
        Robolectric.setupContentProvider(HiveInitProvider::class.java)
        FacebookSdk.setApplicationId("1000000000001") // the game's Facebook app, as the game sets it
        val app = RuntimeEnvironment.getApplication()
        // requestedPermissions is null when the manifest declares none.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.let {
            shadowOf(app).grantPermissions(*it)
        }
        // setup() runs create, start and resume.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    fun stop() = server.stop()

    /** The game's start: AuthV4 setup, then a guest sign-in; fails unless the player is signed in. */
    fun signInGuest() {
        var signedIn: ResultAPI? = null
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
                // Sign-in starts only from the setup callback, after setup has finished.
                AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                        signedIn = result
                    }
                })
            }
        })
        await { signedIn != null }
        // On failure the message shows the whole result.
        assertTrue(signedIn.toString(), signedIn!!.isSuccess())
    }

    /** Robolectric's WebView, keeping the data that the SDK posts with postUrl so that [page] posts it too. */
    @Implements(WebView::class)
    class ShadowPostingWebView : ShadowWebView() {
        var postData: ByteArray? = null

        @Implementation
        override fun loadUrl(url: String) {
            // A plain load drops earlier post data, so page() does not post it again.
            postData = null
            super.loadUrl(url)
        }

        @Implementation
        protected fun postUrl(url: String, postData: ByteArray) {
            // Records the URL as a plain load does, so page() fetches it, and keeps the body for
            // page() to post.
            super.loadUrl(url)
            this.postData = postData
        }
    }

    companion object {
        /** Runs the main looper until [done] holds (callbacks come from worker threads), or fails after [seconds]. */
        fun await(seconds: Int = 15, done: () -> Boolean) {
            // 20 rounds of 50 ms per second: the default 15 s gives 300 rounds.
            for (i in 0 until seconds * 20) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(50)
            }
            assertTrue("timed out", done())
        }

        /** The page that [web] shows, fetched from the stand-in as the WebView loaded it (posted with the SDK's data). */
        fun page(web: WebView): String {
            val http = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
            Shadow.extract<ShadowPostingWebView>(web).postData?.let { data ->
                http.doOutput = true
                http.outputStream.use { it.write(data) }
            }
            return http.inputStream.use { String(it.readBytes()) }
        }

        /**
         * The user taps the button [label] on the page that [web] shows, after typing [fields] where the
         * page has a form: the WebView's link handler gets the button's link (a form's, the stand-in's redirect).
         */
        fun tap(web: WebView, label: String, vararg fields: Pair<String, String>) {
            // &amp; goes last, so "&amp;lt;" becomes "&lt;" and not "<".
            fun unescape(text: String) = text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            val html = page(web)
            // A link whose text is exactly the label wins. Otherwise the page must have a form
            // with that button.
            val link = Regex("<a href=\"([^\"]*)\">" + Regex.escape(label) + "</a>").find(html)?.let { unescape(it.groupValues[1]) } ?: run {
                assertTrue(html, html.contains(">$label</button>"))
                // The form's action is resolved against the page's URL, so relative actions work.
                val action = URL(URL(shadowOf(web).lastLoadedUrl), unescape(Regex("<form method=\"get\" action=\"([^\"]*)\">").find(html)!!.groupValues[1]))
                // Only the values are encoded, not the field names.
                val submit = URL(action.toString() + "?" + fields.joinToString("&") { it.first + "=" + Uri.encode(it.second) })
                (submit.openConnection() as HttpURLConnection).run {
                    // Redirects are not followed, so the Location header holds the link the form
                    // leads to.
                    instanceFollowRedirects = false
                    getHeaderField("Location")
                }
            }
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(link)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            // As in a real WebView, the client decides first. The link is loaded only if the
            // client did not take it.
            if (!shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request)) web.loadUrl(link)
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Starts a call, runs the main looper until its listener answered, and gives the first answer. */
        fun <T> answer(call: ((T) -> Unit) -> Unit): T {
            val answers = ArrayList<T>()
            call { answers.add(it) }
            await { answers.isNotEmpty() }
            // Later answers are ignored.
            return answers[0]
        }
    }
}
