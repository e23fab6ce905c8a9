package com.galvivo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.ui.OnActivityLifecycle;
import com.prilerex.hivecore.HiveCoreInitProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the game's current activity and hands its lifecycle to the SDK's registered listeners.
 * Create/start/resume/pause/stop/destroy come from the application's activity callbacks; results
 * that only the activity sees (onActivityResult, onRequestPermissionsResult) are forwarded by the
 * host activity through the static methods of the same names.
 * A Java class so that Kotlin reads recentActivity as a field and Java callers can test
 * getRecentActivity() for null.
 */
public final class HiveActivity {
    public static final HiveActivity INSTANCE = new HiveActivity();

    public static Activity recentActivity = null;

    private static final List<OnActivityLifecycle> listeners = new ArrayList<>();
    private static Application registeredApplication = null;

    private HiveActivity() {
    }

    public static Activity getRecentActivity() {
        registerCallbacks();
        return recentActivity;
    }

    public static boolean isActivityInitialized() {
        return getRecentActivity() != null;
    }

    public static synchronized void registerHiveActivityLifecycleListeners(OnActivityLifecycle listener) {
        registerCallbacks();
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static synchronized void unregisterHiveActivityLifecycleListeners(OnActivityLifecycle listener) {
        listeners.remove(listener);
    }

    private static synchronized List<OnActivityLifecycle> listeners() {
        return new ArrayList<>(listeners);
    }

    /** A context whose locale is the game language, when one is set. */
    public static Context attachBaseContext(Context base) {
        String language = ConfigurationImpl.INSTANCE.getHiveLanguage();
        if (base == null || language == null || language.isEmpty()) return base;
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        return base.createConfigurationContext(config);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (OnActivityLifecycle l : listeners()) l.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (OnActivityLifecycle l : listeners()) l.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    private static synchronized void registerCallbacks() {
        if (!HiveCoreInitProvider.isInitContextInitialized()) return;
        Context context = HiveCoreInitProvider.getInitContext().getApplicationContext();
        if (!(context instanceof Application) || context == registeredApplication) return;
        registeredApplication = (Application) context;
        registeredApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                recentActivity = activity;
                for (OnActivityLifecycle l : listeners()) l.onCreate(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                for (OnActivityLifecycle l : listeners()) l.onStart(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                recentActivity = activity;
                for (OnActivityLifecycle l : listeners()) l.onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (OnActivityLifecycle l : listeners()) l.onPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                for (OnActivityLifecycle l : listeners()) l.onStop(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                for (OnActivityLifecycle l : listeners()) l.onDestroy(activity);
                if (recentActivity == activity) recentActivity = null;
            }
        });
    }
}
