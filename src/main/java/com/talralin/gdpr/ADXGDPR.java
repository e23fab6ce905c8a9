/*
 * Decides and records a user's ad-consent state and passes it to the MoPub SDK. Both public entry
 * points store the application context and start the MoPub SDK when it is not running and an ad
 * unit id is given. They then report a consent state through an ADXConsentListener. One entry
 * point reads advertising info, checks location and may show a consent dialog; the other saves a
 * state supplied by the caller. The state is kept as its enum ordinal in shared preferences, and
 * the limit-ad-tracking flag from advertising info overrides both the stored result and the
 * consent passed to MoPub.
 */
package com.talralin.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.PersonalInfoManager;

public class ADXGDPR {
    private static final String TAG = ADXGDPR.class.getSimpleName();

    /**
     * Preference key for the stored consent ordinal; its presence alone marks the consent flow as
     * finished.
     */
    private static final String ADX_RESULT_GDPR = "adx_result_gdpr";
    /**
     * Preference flag set once the preference file has been moved into device-protected storage,
     * so the move is retried until it succeeds.
     */
    private static final String ADX_RESULT_MIGRATE_SHAREDPREF = "adx_result_migrate_sharedpref";

    public static String ADX_SDK_VERSION = "1.16.1"; //ADX GDPR SDK Version

    /**
     * Application context saved by the init methods; showAdxConsent's callbacks and
     * sendVersionInformation use it, so they rely on an init method having run first.
     */
    private static Context mContext;
    /**
     * True when advertising info was missing or the user limits ad tracking; set on each
     * advertising-info callback and read by getResultGDPR and changeMoPubConsent.
     */
    private static boolean isLimitTracking = false;
    private static AdvertisingIdClient.Info mAdvertisingInfo = null;

    //GDPR privacy url
    public static String getPrivacyURL() {
        return "https://assets.privacy-partner.example/privacy/partners";
    }

    public enum ADXLocate {
        ADXLocateInEEAorUnknown,
        ADXLocateNotEEA,
        ADXLocateCheckFail,
    }

    /**
     * Ordinals of these constants are stored and turned back with values(), so reordering or
     * inserting constants changes the meaning of results already saved.
     */
    public enum ADXConsentState {
        ADXConsentStateUnknown,
        ADXConsentStateNotRequired,
        ADXConsentStateDenied,
        ADXConsentStateConfirm
    }

    public interface ADXLocateListener {
        void onResult(final ADXLocate state);
    }

    public interface ADXConsentListener {
        void onResult(final ADXConsentState state);
    }

    /**
     * Entry point that may show the consent dialog. With a non-null activity it goes straight to
     * showAdxConsent when MoPub already runs or no ad unit id is given, and otherwise waits for
     * MoPub's initialization to finish. A null activity reports Unknown at once. Version
     * information is sent in every case, without waiting for the asynchronous work.
     */
    public static void initWithShowAdxConsent(final Activity activity,
                                              final String mopubAdUnitId,
                                              final boolean isDebug,
                                              final ADXGDPR.ADXConsentListener gdprListener) {
        Log.d(TAG, "ADXLibrary Android ver - " + ADX_SDK_VERSION);

        // Failures in these SDK setup calls are ignored so they cannot block the consent flow.
        try {
            MobileAds.setAppMuted(true);
            MoPub.setBrowserAgent(MoPub.BrowserAgent.NATIVE);
        } catch (Exception exceptObj) {
        }

        Log.d(TAG, "Call initWithShowAdxConsent");

        if (activity != null) {
            mContext = activity.getApplicationContext();

            if (MoPub.isSdkInitialized() || TextUtils.isEmpty(mopubAdUnitId)) {
                showAdxConsent(activity, isDebug, gdprListener);
            } else {
                final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mopubAdUnitId)
                        .withLogLevel(MoPubLog.LogLevel.INFO)
                        .build();

                MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {
                        showAdxConsent(activity, isDebug, gdprListener);
                    }
                });
            }
        } else {
            MoPubLog.e("<CAUTION!> Context should not be null");
            gdprListener.onResult(ADXConsentState.ADXConsentStateUnknown);
        }

        sendVersionInformation();
    }

    /**
     * Entry point for apps that collect consent themselves: stores consentState with no dialog or
     * location check. Advertising info is read first so isLimitTracking is current when
     * saveResultGDPR forwards the state to MoPub. The listener then gets the caller's state
     * unchanged, even when MoPub was told to revoke consent because tracking is limited.
     */
    public static void initWithSaveGDPRState(final Context context,
                                             final String mopubAdUnitId,
                                             final ADXGDPR.ADXConsentState consentState,
                                             final ADXGDPR.ADXConsentListener gdprListener) {
        Log.d(TAG, "ADXLibrary Android ver - " + ADX_SDK_VERSION);

        try {
            MobileAds.setAppMuted(true);
            MoPub.setBrowserAgent(MoPub.BrowserAgent.NATIVE);
        } catch (Exception exceptObj) {
        }

        Log.d(TAG, "Call initWithShowAdxConsent");

        if (context != null) {
            mContext = context.getApplicationContext();

            new AdvertisingInfoTask(new AdvertisingInfoTask.AdvertisingInfoListener() {

                @Override
                public void onInfoReceived(AdvertisingIdClient.Info info) {
                    mAdvertisingInfo = info;

                    // Missing info counts as limited tracking, so a null result makes
                    // getResultGDPR report Denied from then on.
                    if (mAdvertisingInfo != null && !mAdvertisingInfo.isLimitAdTrackingEnabled()) {
                        isLimitTracking = false;
                    } else {
                        isLimitTracking = true;
                    }

                    // Saving waits for MoPub initialization when MoPub must be started, because
                    // changeMoPubConsent does nothing while MoPub is not initialized.
                    if (MoPub.isSdkInitialized() || TextUtils.isEmpty(mopubAdUnitId)) {
                        saveResultGDPR(mContext, consentState);
                        gdprListener.onResult(consentState);
                    } else {
                        final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mopubAdUnitId).build();

                        MoPub.initializeSdk(context, sdkConfiguration, new SdkInitializationListener() {
                            @Override
                            public void onInitializationFinished() {
                                saveResultGDPR(mContext, consentState);
                                gdprListener.onResult(consentState);
                            }
                        });
                    }
                }
            }).execute(new Context[]{mContext});
        } else {
            MoPubLog.e("<CAUTION!> Context should not be null");
            gdprListener.onResult(ADXConsentState.ADXConsentStateUnknown);
        }

        sendVersionInformation();
    }

    /**
     * Reads advertising info, then decides whether to ask. If a result is already stored, that
     * result is reported without a dialog; otherwise the location check picks the path.
     */
    private static void showAdxConsent(final Activity activity, final boolean isDebug, final ADXGDPR.ADXConsentListener gdprListener) {
        new AdvertisingInfoTask(new AdvertisingInfoTask.AdvertisingInfoListener() {

            @Override
            public void onInfoReceived(AdvertisingIdClient.Info info) {
                mAdvertisingInfo = info;

                if (mAdvertisingInfo != null && !mAdvertisingInfo.isLimitAdTrackingEnabled()) {
                    isLimitTracking = false;
                } else {
                    isLimitTracking = true;
                }

                if (!wasConsentShowing(activity)) {
                    checkInEEAorUnknown(new ADXLocateListener() {
                        @Override
                        public void onResult(ADXLocate locate) {
                            // In debug mode the location result is ignored and the dialog is
                            // always shown, so the dialog can be tested outside the EEA.
                            if (!isDebug) {
                                if (locate == ADXLocate.ADXLocateNotEEA) {
                                    Log.d(TAG, "Locate Not EEA");

                                    // Outside the EEA, NotRequired is saved, so later calls see
                                    // the flow as done and MoPub is granted consent unless
                                    // tracking is limited.
                                    saveResultGDPR(mContext, ADXConsentState.ADXConsentStateNotRequired);
                                    gdprListener.onResult(ADXConsentState.ADXConsentStateNotRequired);

                                    return;
                                } else if (locate == ADXLocate.ADXLocateCheckFail) {
                                    Log.d(TAG, "Locate Check fail");
                                    gdprListener.onResult(ADXConsentState.ADXConsentStateUnknown);
                                    return;
                                }
                            }

                            try {
                                //If user in EEA or unknown then show adx consent popup
                                Log.d(TAG, "Locate EEA");

                                // On dismissal the stored ordinal is read back, giving Unknown if
                                // nothing was saved, or Denied when tracking is limited.
                                final ADXGDPRDialog dialogGDPR = new ADXGDPRDialog(activity);
                                dialogGDPR.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        gdprListener.onResult(ADXConsentState.values()[getResultGDPR(mContext)]);
                                    }
                                });

                                dialogGDPR.show();
                            } catch (Exception ExceptObj) {
                                Log.d(TAG, "Fail Showing Consent");
                                gdprListener.onResult(ADXConsentState.ADXConsentStateUnknown);
                            }

                        }
                    });
                } else {
                    Log.d(TAG, "Already Showing Consent");
                    // A stored ordinal 3 becomes Confirm, but with isLimitTracking set
                    // getResultGDPR returns Denied's ordinal 2 instead.
                    gdprListener.onResult(ADXConsentState.values()[getResultGDPR(mContext)]);
                }
            }
        }).execute(new Context[]{mContext});
    }

    /**
     * Runs the location-check task and forwards its ADXLocate unchanged to the listener.
     */
    public static void checkInEEAorUnknown(final ADXLocateListener locateListener) {
        new CheckInEEATask(new CheckInEEATask.CheckInEEAListener() {
            @Override
            public void onResult(ADXLocate locate) {
                locateListener.onResult(locate);
            }
        }).execute();
    }

    /**
     * Returns whether a consent result is stored. A null context or any failure also returns true,
     * so errors never cause the dialog to be shown again.
     */
    public static boolean wasConsentShowing(Context context) {
        try {
            if (context != null) {
                return getSharedPreferences(context).contains(ADX_RESULT_GDPR);
            } else {
                MoPubLog.e("<CAUTION!> Context should not be null");
            }
        } catch (Exception exceptObj) {
            //In case of exception return true for not show dialog twice
        }

        return true;
    }

    /**
     * Removes the stored result, so the next initWithShowAdxConsent runs the location check and
     * possibly the dialog again.
     */
    public static void clearConsentShowing(Context context) {
        try {
            if (context != null) {
                getSharedPreferences(context).edit().remove(ADX_RESULT_GDPR).apply();
            } else {
                MoPubLog.e("<CAUTION!> Context should not be null");
            }
        } catch (Exception exceptObj) {
            // In case of exception, ignore
        }
    }

    /**
     * Returns a consent ordinal: Denied whenever tracking is limited, otherwise the stored value,
     * or Unknown when none is stored. A null context or any failure, including a null preferences
     * object, returns NotRequired instead.
     */
    public static int getResultGDPR(Context context) {
        try {
            if (context != null) {
                if (isLimitTracking)
                    return ADXConsentState.ADXConsentStateDenied.ordinal();

                return getSharedPreferences(context).getInt(ADX_RESULT_GDPR, ADXConsentState.ADXConsentStateUnknown.ordinal());
            } else {
                MoPubLog.e("<CAUTION!> Context should not be null");
            }
        } catch (Exception exceptObj) {
            //In case of exception return not required
        }
        return ADXConsentState.ADXConsentStateNotRequired.ordinal();
    }

    /**
     * Stores the state's ordinal and forwards the state to MoPub; apply() writes to disk
     * asynchronously, but the in-memory preferences already hold the value for an immediate
     * getResultGDPR.
     */
    public static void saveResultGDPR(Context context, ADXConsentState state) {
        try {
            if (context != null) {
                getSharedPreferences(context).edit().putInt(ADX_RESULT_GDPR, state.ordinal()).apply();
                changeMoPubConsent(state);
            } else {
                MoPubLog.e("<CAUTION!> Context should not be null");
            }
        } catch (Exception exceptObj) {
            // In case of exception, ignore
        }
    }

    /**
     * Grants MoPub consent only for Confirm or NotRequired with tracking not limited; every other
     * state revokes it. For example, Confirm with limited tracking revokes. Nothing happens before
     * MoPub is initialized.
     */
    public static void changeMoPubConsent(ADXConsentState state) {
        try {
            if (MoPub.isSdkInitialized()) {
                PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();

                if ((state == ADXConsentState.ADXConsentStateConfirm || state == ADXConsentState.ADXConsentStateNotRequired) && !isLimitTracking) {
                    personalInformationManager.grantConsent();
                } else {
                    personalInformationManager.revokeConsent();
                }
            }
        } catch (Exception ex) {
            // In case of exception, ignore
        }
    }

    /**
     * On Android N and later the preferences live in device-protected storage, which is readable
     * before the user unlocks the device. On first use the existing file is moved there from
     * credential storage, and a flag records the successful move; a failed move is retried on the
     * next call. Older versions use the given context directly. Any exception returns null, which
     * the callers' try blocks absorb.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        try {
            Context appContext = context;
            SharedPreferences sharedPreferences;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                appContext = context.createDeviceProtectedStorageContext();
                sharedPreferences = appContext.getSharedPreferences("talralin", Context.MODE_PRIVATE);

                if (!sharedPreferences.getBoolean(ADX_RESULT_MIGRATE_SHAREDPREF, false)) {
                    if (!appContext.moveSharedPreferencesFrom(context, "talralin")) {
                        MoPubLog.e("Failed to migrate shared preferences.");
                    } else {
                        appContext.getSharedPreferences("talralin", Context.MODE_PRIVATE).edit().putBoolean(ADX_RESULT_MIGRATE_SHAREDPREF, true).apply();
                    }
                }
            }

            return appContext.getSharedPreferences("talralin", Context.MODE_PRIVATE);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs the version-reporting task with the saved application context.
     */
    private static void sendVersionInformation() {
        new SendSDKVersionTask().execute(new Context[]{mContext});
    }
}
