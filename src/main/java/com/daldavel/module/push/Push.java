package com.daldavel.module.push;

import android.app.Activity;
import android.os.Bundle;

import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.authv4.AuthV4Impl;
import com.galvivo.base.Property;
import com.galvivo.push.PushImpl;
import com.galvivo.push.PushKeys;

import java.util.ArrayList;

/**
 * The module layer's push library over com.galvivo.Push: local pushes, and the push settings,
 * which it keeps synchronously in PushConfig.properties (PropertyUtil) and hands on to the SDK
 * (foreground display, and the notice/night consent on the server).
 * Push and sound/vibration states are 3 for on and 2 for off; the consents are 1 and 0.
 */
public class Push {
    private static final String TAG = "ModulePush";

    private static final String KEY_PUSH = "push";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_VIB = "vib";
    private static final String KEY_AGREE_NOTICE = "agreeNotice";
    private static final String KEY_AGREE_NIGHT = "agreeNight";
    private static final String KEY_OPERATION_GCM = "operationGCMPushOnRunning";
    private static final String KEY_OPERATION_LOCAL = "operationLocalPushOnRunning";

    private static Push instance = null;

    private final PropertyUtil propertyUtil;
    private boolean useTestServer = false;
    private boolean useThirdPartyPush = false;
    private boolean isLogged = false;
    private String[] extendsSenderIDs = null;
    private String vid = null;
    private PushCallback callback = null;

    /**
     * Only the first call's activity is used. Later calls get the same instance whatever activity
     * they pass.
     */
    public static synchronized Push getInstance(Activity activity) {
        if (instance == null)
            instance = new Push(activity);
        return instance;
    }

    private Push(Activity activity) {
        propertyUtil = PropertyUtil.getInstance(activity);
        // Properties are loaded once, here. The getters below read PropertyUtil's state and never
        // reload it.
        PropertyUtil.loadProperty();
    }

    public void setUseTestServer(boolean useTestServer) {
        this.useTestServer = useTestServer;
    }

    public void setUseThirdPartyPush(boolean useThirdPartyPush) {
        this.useThirdPartyPush = useThirdPartyPush;
    }

    /** Sender ids besides the app's own; null entries (after a bad one) are left out. */
    public void setExtendsSenderIDs(String[] senderIDs) {
        // A null array clears the extra ids. An array holding only nulls ends up as an empty
        // array, not null.
        if (senderIDs == null) {
            extendsSenderIDs = null;
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (String id : senderIDs) {
            if (id != null)
                ids.add(id);
        }
        extendsSenderIDs = ids.toArray(new String[0]);
    }

    /** Starts remote push (token registration) with the sender ids given. */
    public void start() {
        log("start testServer " + useTestServer + " thirdParty " + useThirdPartyPush);
        try {
            // The ids are read only here, so a later setExtendsSenderIDs reaches the SDK only if
            // start runs again. Exceptions are logged and swallowed, so start never throws one to
            // the caller.
            PushImpl.INSTANCE.initialize(extendsSenderIDs, AuthV4Impl.INSTANCE.getAccountV4());
        } catch (Exception e) {
            LoggerImpl.INSTANCE.w(TAG, "[start] remote push not started: " + e);
        }
    }

    public void setLogged(boolean logged) {
        isLogged = logged;
    }

    public void registerCallbackHandler(PushCallback callback) {
        this.callback = callback;
    }

    /** Binds the push token to the signed-in vid, or unbinds it when vid is null. */
    public void setVID(String vid) {
        // The vid is kept here, but only whether it is null reaches the SDK.
        this.vid = vid;
        log("setVID " + vid);
        if (vid == null)
            PushImpl.INSTANCE.onLogout();
        else
            PushImpl.INSTANCE.onLogin(null);
    }

    public void registerLocalpush(Bundle b) {
        // Missing strings become "" through nonNull. Missing ints and the long "after" fall back
        // to 0, as Bundle getters do.
        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush(
                b.getInt("noticeID"),
                nonNull(b.getString("title")),
                nonNull(b.getString("msg")),
                b.getLong("after"),
                nonNull(b.getString("bigmsg")),
                nonNull(b.getString("ticker")),
                nonNull(b.getString("type")),
                nonNull(b.getString("icon")),
                nonNull(b.getString("sound")),
                nonNull(b.getString("active")),
                nonNull(b.getString("broadcastAction")),
                b.getInt("buckettype"),
                b.getInt("bucketsize"),
                nonNull(b.getString("bigpicture")),
                nonNull(b.getString("icon_color")));
        // The result is only logged. The caller learns neither success nor failure.
        com.galvivo.Push.INSTANCE.registerLocalPush(localPush, new com.galvivo.Push.LocalPushListener() {
            @Override
            public void onRegisterLocalPush(ResultAPI result, com.galvivo.Push.LocalPush localPush) {
                log("registerLocalpush " + result);
            }
        });
    }

    public void unRegisterLocalpush(int noticeId) {
        com.galvivo.Push.INSTANCE.unregisterLocalPush(noticeId);
    }

    /**
     * Returns 3 when the value is unset or not a number. Values other than 2 and 3 come back as
     * stored.
     */
    public int getPush() {
        return getInt(KEY_PUSH, 3);
    }

    /**
     * Any int is stored and saved at once. Nothing limits it to 2 or 3.
     */
    public void setPush(int value) {
        setInt(KEY_PUSH, value);
    }

    public int getSound() {
        return getInt(KEY_SOUND, 3);
    }

    public void setSound(int value) {
        setInt(KEY_SOUND, value);
    }

    public int getVib() {
        return getInt(KEY_VIB, 3);
    }

    public void setVib(int value) {
        setInt(KEY_VIB, value);
    }

    /**
     * Notice consent defaults to 1 and night consent to 0.
     */
    public int getAgreeNotice() {
        return getInt(KEY_AGREE_NOTICE, 1);
    }

    public int getAgreeNight() {
        return getInt(KEY_AGREE_NIGHT, 0);
    }

    /** Keeps both consents and sends them to the server (the result is only logged). */
    public void setAgree(int notice, int night) {
        // Notice is set without saving. The store inside setInt for night then writes both, so
        // this line must stay before it.
        PropertyUtil.setProperty(KEY_AGREE_NOTICE, String.valueOf(notice));
        setInt(KEY_AGREE_NIGHT, night);
        // Only 1 counts as consent. For example, night 2 is stored as "2" but sent as false.
        com.galvivo.Push.INSTANCE.setRemotePush(new com.galvivo.Push.RemotePush(notice == 1, night == 1), new com.galvivo.Push.RemotePushListener() {
            @Override
            public void onPushToken(ResultAPI result, com.galvivo.Push.RemotePush remotePush) {
                log("setAgree " + result);
            }
        });
    }

    public boolean getOperationGCMPushOnRunning() {
        // Unset or any text other than exactly "false" counts as on, so the default is true.
        return !"false".equals(PropertyUtil.getProperty(KEY_OPERATION_GCM));
    }

    public void setOperationGCMPushOnRunning(boolean value) {
        PropertyUtil.setProperty(KEY_OPERATION_GCM, String.valueOf(value));
        // Set and saved before updateForegroundPush, because that method reads both flags back
        // through the getters and sends them together.
        propertyUtil.storeProperty(null);
        updateForegroundPush();
    }

    public boolean getOperationLocalPushOnRunning() {
        return !"false".equals(PropertyUtil.getProperty(KEY_OPERATION_LOCAL));
    }

    public void setOperationLocalPushOnRunning(boolean value) {
        PropertyUtil.setProperty(KEY_OPERATION_LOCAL, String.valueOf(value));
        propertyUtil.storeProperty(null);
        updateForegroundPush();
    }

    /** The push token the SDK got from FCM, "" before there is one. */
    public String getRegistrationId() {
        String token = Property.Companion.getINSTANCE().getValue(PushKeys.REGID_FCM);
        return token != null ? token : "";
    }

    private void updateForegroundPush() {
        com.galvivo.Push.PushSetting setting = new com.galvivo.Push.PushSetting(getOperationGCMPushOnRunning(), getOperationLocalPushOnRunning());
        com.galvivo.Push.INSTANCE.setForegroundPush(setting, new com.galvivo.Push.PushSettingListener() {
            @Override
            public void onPushSetting(ResultAPI result, com.galvivo.Push.PushSetting pushSetting) {
                log("setForegroundPush " + result);
            }
        });
    }

    /**
     * A stored value like "abc" or "3 " makes parseInt throw, and the default is returned instead.
     */
    private int getInt(String key, int defaultValue) {
        try {
            String value = PropertyUtil.getProperty(key);
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void setInt(String key, int value) {
        PropertyUtil.setProperty(key, String.valueOf(value));
        propertyUtil.storeProperty(null);
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    private void log(String msg) {
        // Only these info lines depend on isLogged. The warning in start is always written.
        if (isLogged)
            LoggerImpl.INSTANCE.i(TAG, msg);
    }
}
