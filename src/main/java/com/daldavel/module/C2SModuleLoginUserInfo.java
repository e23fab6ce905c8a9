package com.daldavel.module;

/**
 * The user signed in through C2SModuleSns.Login, for the game to read; cleared on logout.
 */
public class C2SModuleLoginUserInfo {
    /**
     * Created eagerly, once, so getInstance never returns null.
     */
    private static C2SModuleLoginUserInfo _instance = new C2SModuleLoginUserInfo();
    private String _uid = null;
    private String _uidSession = null;
    private String _vid = null;
    private String _sessionToken = null;

    public static C2SModuleLoginUserInfo getInstance() {
        return _instance;
    }

    /**
     * All four values are replaced together under the instance lock.
     */
    public synchronized void setLoginUserInfo(String uid, String uidSession, String vid, String sessionToken) {
        _uid = uid;
        _uidSession = uidSession;
        _vid = vid;
        _sessionToken = sessionToken;
    }

    /**
     * Goes through the setter, so all four fields are reset together under the same lock.
     */
    public synchronized void clear() {
        setLoginUserInfo(null, null, null, null);
    }

    public String getUid() { return _uid; }
    public String getUidSession() { return _uidSession; }
    public String getVid() { return _vid; }
    public String getSessionToken() { return _sessionToken; }
}
