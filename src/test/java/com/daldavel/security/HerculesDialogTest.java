package com.daldavel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The security job: the Hercules web dialog posting the saved user info to the server stand-in's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HerculesDialogTest.PostingWebView.class)
public class HerculesDialogTest {
    /** A WebView that sends postUrl's request over HTTP, as a browser would, and keeps the page it gets. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These lists are static because Robolectric makes one shadow per WebView. They collect
         * across all WebViews and are cleared in setUp.
         */
        static final List<String> posts = new ArrayList<>();
        static final List<String> pages = new ArrayList<>();
        @RealObject WebView real;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The body is recorded before sending, so a post that fails still counts. The retry
            // test expects 2.
            posts.add(new String(postData, StandardCharsets.UTF_8));
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setDoOutput(true);
                // This is the form encoding a browser uses for postUrl's body.
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(postData);
                }
                pages.add(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed connection reaches the dialog's own WebViewClient, as a real load error
                // would. The failure test expects a toast and a retry to follow.
                getWebViewClient().onReceivedError(real, WebViewClient.ERROR_CONNECT, e.toString(), url);
            }
        }
    }

    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        activity = Robolectric.setupActivity(Activity.class);
        PostingWebView.posts.clear();
        PostingWebView.pages.clear();
        // The native side's part: the activity and the page's base address.
        HerculesDialog.mActivity = activity;
        setUrl(server.baseUrl() + "/Hercules/");
        // commit() writes synchronously, so the values are stored before start() reads them.
        activity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE).edit()
                .putString("user-id", "1001").putString("session", "s-1").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void setUrl(String url) throws Exception {
        Field field = HerculesDialog.class.getDeclaredField("mURL");
        field.setAccessible(true);
        field.set(null, url);
    }

    private static String start(int level) {
        HerculesDialog.start(level);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the body of the latest post: the user id and session joined by a newline, e.g.
        // "1001\ns-1".
        return PostingWebView.posts.get(PostingWebView.posts.size() - 1);
    }

    @Test
    public void dialogPostsTheSavedUserInfoToTheServerPage() {
        assertEquals("1001\ns-1", start(2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The page reply echoes the saved user id, with an empty second argument.
        assertTrue(PostingWebView.pages.get(0), PostingWebView.pages.get(0).contains("AndroidWebKit.setUserInfo(\"1001\", \"\", \""));
    }

    @Test
    public void userInfoFromThePageIsSavedAndClosesTheDialog() {
        start(2);
        // This stands in for the page calling back with new user info. The next post must carry
        // it.
        HerculesDialog.setUserInfo("1002", "pw", "s-2");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1002\ns-2", start(2));
    }

    @Test
    public void lowerLevelsClearTheSessionThenTheUser() {
        // Level 1 drops the session and keeps the user. Level 0 drops both, giving "\n". Each
        // start posts again.
        assertEquals("1001\n", start(1));
        assertEquals("\n", start(0));
        // pages[1] is the reply to the level-0 post; it no longer names user 1001.
        assertFalse(PostingWebView.pages.get(1).contains("\"1001\""));
    }

    @Test
    public void failedPostShowsAMessageAndRetries() throws Exception {
        StandInServer down = StandInServer.start();
        setUrl(down.baseUrl() + "/Hercules/");
        down.stop();
        start(2);
        assertEquals("The connection to the server failed!\nPlease try again later.", ShadowToast.getTextOfLatestToast());
        // The retry fires within 4 seconds of the failure, making a second post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, PostingWebView.posts.size());
    }
}
