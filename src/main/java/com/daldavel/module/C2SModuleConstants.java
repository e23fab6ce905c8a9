/*
 * Shared log tag and a permission list holding only the internet permission.
 */
package com.daldavel.module;

import android.Manifest;

public interface C2SModuleConstants{
    public static final String TAG = "C2SModule";

    //权限
    String[] PERMISSION = new String[] {Manifest.permission.INTERNET};

}
