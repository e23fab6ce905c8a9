/*
 * Callbacks that the static lifecycle methods in C2SModule forward to each registered module
 * instance, one for each Activity event it relays.
 */
package com.daldavel.module;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;

public interface C2SModuleActivityInterface {
    void onResumeInternal();
    void onPauseInternal();
    void onActivityResultInternal(int requestCode, int resultCode, Intent data);
    void onStartInternal();
    void onStopInternal();
    void onRestartInternal();
    void onWindowFocusChangedInternal(boolean hasFocus);
    void onNewIntentInternal(Intent intent);
    void onDestroyInternal();
    void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults);
}
