package com.galvivo.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Lifecycle hooks of an activity (a HiveUiActivity screen, or the game's activity through
 * HiveActivity). Every hook does nothing unless overridden. A Java class so that Kotlin subclasses
 * may declare the activity parameter nullable or not.
 */
public class OnActivityLifecycle {
    private boolean calledFinish = false;

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    /** Return true when the back key was handled; false lets the activity finish. */
    public boolean onBackPressed(Activity activity) {
        return false;
    }

    /** True once the hosting activity has been asked to finish. */
    public boolean isCalledFinish() {
        return calledFinish;
    }

    void setCalledFinish(boolean calledFinish) {
        this.calledFinish = calledFinish;
    }
}
