package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Push. Results are delivered through callEngine to the target
 * object, each as the base response plus the method's data object.
 */
public class Push {
    private ICallEngine callEngine = null;

    public Push(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Shared reply builder: data.toJSON() goes under key. When data is null, only the base
     * response is sent.
     */
    private void pushCallback(final String targetObject, final JSONObject jsonParam, final ResultAPI result, final String key, final com.galvivo.base.DataModel data) {
        JSONObject res = HivePlugin.createResponse(result, jsonParam);
        try {
            if (data != null) res.put(key, data.toJSON());
        } catch (Exception e) {
        }
        callEngine.callEngine(targetObject, res.toString());
    }

    public String getRemotePush(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.INSTANCE.getRemotePush(new com.galvivo.Push.RemotePushListener() {
            @Override
            public void onPushToken(final ResultAPI result, final com.galvivo.Push.RemotePush remotePush) {
                pushCallback(targetObject, jsonParam, result, "remotePush", remotePush);
            }
        });
        return "";
    }

    public String setRemotePush(final String targetObject, final JSONObject jsonParam) {
        JSONObject remotePushObj = jsonParam.optJSONObject("remotePush");
        // A missing "remotePush" passes null to the SDK. Inside the object, missing flags default
        // to isAgreeNotice true and isAgreeNight false.
        com.galvivo.Push.RemotePush remotePush = null;
        if (remotePushObj != null) {
            remotePush = new com.galvivo.Push.RemotePush(remotePushObj.optBoolean("isAgreeNotice", true), remotePushObj.optBoolean("isAgreeNight", false));
        }
        com.galvivo.Push.INSTANCE.setRemotePush(remotePush, new com.galvivo.Push.RemotePushListener() {
            @Override
            public void onPushToken(final ResultAPI result, final com.galvivo.Push.RemotePush remotePush) {
                pushCallback(targetObject, jsonParam, result, "remotePush", remotePush);
            }
        });
        return "";
    }

    public String registerLocalPush(final String targetObject, final JSONObject jsonParam) {
        JSONObject obj = jsonParam.optJSONObject("localPush");
        // A missing "localPush" becomes an empty object, so every field takes its opt default:
        // noticeID 0, "after" 0L, strings "".
        if (obj == null) obj = new JSONObject();
        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush(obj.optInt("noticeID"), obj.optString("title"),
                obj.optString("msg"), obj.optLong("after"), obj.optString("bigmsg"), obj.optString("ticker"), obj.optString("type"),
                obj.optString("icon"), obj.optString("sound"), obj.optString("active"), obj.optString("broadcastAction"),
                obj.optInt("buckettype"), obj.optInt("bucketsize"), obj.optString("bigpicture"), obj.optString("icon_color"));
        // The reply carries the LocalPush the SDK returns, not the one built here.
        com.galvivo.Push.INSTANCE.registerLocalPush(localPush, new com.galvivo.Push.LocalPushListener() {
            @Override
            public void onRegisterLocalPush(final ResultAPI result, final com.galvivo.Push.LocalPush localPush) {
                pushCallback(targetObject, jsonParam, result, "localPush", localPush);
            }
        });
        return "";
    }

    /**
     * Synchronous: nothing is sent back.
     */
    public String unregisterLocalPush(final String targetObject, final JSONObject jsonParam) {
        // A missing "noticeID" unregisters id 0.
        com.galvivo.Push.INSTANCE.unregisterLocalPush(jsonParam.optInt("noticeID"));
        return "";
    }

    public String getForegroundPush(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.INSTANCE.getForegroundPush(new com.galvivo.Push.PushSettingListener() {
            @Override
            public void onPushSetting(final ResultAPI result, final com.galvivo.Push.PushSetting pushSetting) {
                pushCallback(targetObject, jsonParam, result, "pushSetting", pushSetting);
            }
        });
        return "";
    }

    public String setForegroundPush(final String targetObject, final JSONObject jsonParam) {
        JSONObject obj = jsonParam.optJSONObject("pushSetting");
        // A missing "pushSetting" sets both flags to false.
        if (obj == null) obj = new JSONObject();
        com.galvivo.Push.PushSetting pushSetting = new com.galvivo.Push.PushSetting(obj.optBoolean("isRemotePushEnabledWhileRunning"), obj.optBoolean("isLocalPushEnabledWhileRunning"));
        com.galvivo.Push.INSTANCE.setForegroundPush(pushSetting, new com.galvivo.Push.PushSettingListener() {
            @Override
            public void onPushSetting(final ResultAPI result, final com.galvivo.Push.PushSetting pushSetting) {
                pushCallback(targetObject, jsonParam, result, "pushSetting", pushSetting);
            }
        });
        return "";
    }

    /**
     * unregisterLocalPush runs on the calling thread; the others are posted to the UI thread, like
     * the other plugin classes. An unknown method is ignored.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Handled before the activity check, so it works with no activity and returns on the
        // calling thread.
        if ("unregisterLocalPush".equals(method)) {
            return unregisterLocalPush(targetObject, jsonParam);
        }
        // This guard tests isActivityInitialized and logs at verbose level. As elsewhere, no
        // callback reaches the engine.
        if (!HiveActivity.INSTANCE.isActivityInitialized()) {
            com.galvivo.Logger.INSTANCE.v("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // A method name not listed below is ignored without a reply.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                if ("getRemotePush".equals(method)) {
                    getRemotePush(targetObject, jsonParam);
                } else if ("setRemotePush".equals(method)) {
                    setRemotePush(targetObject, jsonParam);
                } else if ("registerLocalPush".equals(method)) {
                    registerLocalPush(targetObject, jsonParam);
                } else if ("getForegroundPush".equals(method)) {
                    getForegroundPush(targetObject, jsonParam);
                } else if ("setForegroundPush".equals(method)) {
                    setForegroundPush(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
