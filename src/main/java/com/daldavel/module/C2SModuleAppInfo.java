/*
 * Process-wide singleton, created eagerly, that holds an app id. The id stays null until setAppId
 * is called.
 */
package com.daldavel.module;

public class C2SModuleAppInfo {
    private static C2SModuleAppInfo _instance = new C2SModuleAppInfo();
    private String _appId = null;

    public static C2SModuleAppInfo getInstance() {
        return _instance;
    }
    
    public void setAppId(String appId) {
        this._appId = appId;
    }
    
    public String getAppId() {
        return _appId;
    }
}
