package com.talralin.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.QueuedWork;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.volley.NetworkResponse;
import com.mopub.volley.NoConnectionError;
import com.mopub.volley.Request;
import com.mopub.volley.toolbox.BasicNetwork;
import com.prilerex.hivecore.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** The consent job: EEA check on the server stand-in, the consent dialog, the saved state and MoPub's consent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ADXGDPRTest.ShadowAdvertisingIdClient.class, ADXGDPRTest.ShadowMoPubNetwork.class},
        instrumentedPackages = {"com.google.android.gms.ads.identifier", "com.mopub.volley"})
public class ADXGDPRTest {
    /** The device's Play services: the advertising id info it gives (null: none). */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        /**
         * Static, so it is shared between tests. setUp sets it again before each test.
         */
        static AdvertisingIdClient.Info info;

        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return info;
        }
    }

    /** MoPub's requests (consent sync, app-open report) go to MoPub's own server, which this closed network has not: each fails to connect. */
    @Implements(BasicNetwork.class)
    public static class ShadowMoPubNetwork {
        @Implementation
        public NetworkResponse performRequest(Request<?> request) throws NoConnectionError {
            // Every MoPub request fails to connect, so no test depends on reaching MoPub's server.
            throw new NoConnectionError();
        }
    }

    // The default locale is JVM-wide and the tests change it. It is captured here and restored in
    // tearDown.
    private final Locale locale = Locale.getDefault();
    private final List<ADXGDPR.ADXConsentState> results = new ArrayList<>();
    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        Configuration.serverUrl = server.baseUrl();
        activity = Robolectric.setupActivity(Activity.class);
        // Reset each time, because limitedAdTrackingReportsDenied sets it to null.
        ShadowAdvertisingIdClient.info = new AdvertisingIdClient.Info("ad-id", false);
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    // Up to 200 rounds of idling the main looper plus 50 ms sleep, about 10 s, then the assert
    // fails.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the consent flow and answers the dialog, when it shows, with the given button. */
    private ADXGDPR.ADXConsentState consent(String adUnitId, String button) throws InterruptedException {
        ADXGDPR.initWithShowAdxConsent(activity, adUnitId, false, results::add);
        // The flow either answers at once with no dialog, or shows the dialog first.
        waitFor(() -> !results.isEmpty() || ShadowDialog.getLatestDialog() instanceof ADXGDPRDialog);
        if (results.isEmpty()) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ArrayList<View> views = new ArrayList<>();
            // Text matching here is a case-insensitive substring match. The loop below clicks only
            // a Button whose text is exactly the label.
            dialog.getWindow().getDecorView().findViewsWithText(views, button, View.FIND_VIEWS_WITH_TEXT);
            for (View view : views) {
                if (view instanceof Button && button.contentEquals(((Button) view).getText())) view.performClick();
            }
            waitFor(() -> !results.isEmpty());
        }
        // Only the first reported state counts.
        return results.get(0);
    }

    @Test
    public void userInEEAIsAskedAndTheAnswerIsSavedAndPassedToMoPub() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        // A German locale puts the user in the EEA, so the dialog appears.
        assertEquals(ADXGDPR.ADXConsentState.ADXConsentStateConfirm, consent("misc-test-ad-unit", "Agree"));
        // The saved value is the state's ordinal.
        assertEquals(ADXGDPR.ADXConsentState.ADXConsentStateConfirm.ordinal(), ADXGDPR.getResultGDPR(activity));
        // MoPub initializes asynchronously. Its consent status is read only after that.
        waitFor(MoPub::isSdkInitialized);
        assertEquals(ConsentStatus.POTENTIAL_WHITELIST, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
    }

    @Test
    public void locationOutsideEEAOrFailedCheckGivesNoDialog() throws Exception {
        Locale.setDefault(Locale.US);
        // Outside the EEA the state is NotRequired, yet the flow still marks consent as shown.
        assertEquals(ADXGDPR.ADXConsentState.ADXConsentStateNotRequired, consent("", "Agree"));
        assertTrue(ADXGDPR.wasConsentShowing(activity));

        // Clear both the flag and the results so the second run starts fresh.
        ADXGDPR.clearConsentShowing(activity);
        results.clear();
        Configuration.serverUrl = server.baseUrl() + "/nowhere";
        assertEquals(ADXGDPR.ADXConsentState.ADXConsentStateUnknown, consent("", "Agree"));
        assertFalse(ADXGDPR.wasConsentShowing(activity));
    }

    @Test
    public void limitedAdTrackingReportsDenied() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        // No advertising id info at all is expected to give Denied.
        ShadowAdvertisingIdClient.info = null;
        assertEquals(ADXGDPR.ADXConsentState.ADXConsentStateDenied, consent("", "Agree"));
    }

    @Test
    public void migrationToDeviceProtectedStorageKeepsTheSavedState() throws Exception {
        Context context = activity.getApplicationContext();
        // The state is written to the old credential-protected file. wasConsentShowing is what
        // must carry it over.
        context.getSharedPreferences("talralin", Context.MODE_PRIVATE).edit()
                .putInt("adx_result_gdpr", ADXGDPR.ADXConsentState.ADXConsentStateConfirm.ordinal()).commit();
        assertTrue(ADXGDPR.wasConsentShowing(context));
        // Flushes pending asynchronous preference writes so the file on disk is complete.
        QueuedWork.waitToFinish();
        // What the next launch reads: the file on disk.
        String saved = new String(Files.readAllBytes(context.createDeviceProtectedStorageContext()
                .getSharedPreferencesPath("talralin").toPath()), StandardCharsets.UTF_8);
        // The file content is the failure message.
        assertTrue(saved, saved.contains("adx_result_gdpr"));
    }
}
