package com.daldavel.peppermint;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.C2SModule;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.social.SocialPeppermintConstant;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The module layer's social ("HUB") library over SocialHive's routers. Every answer is handed to
 * the PeppermintCallback as JSON that always holds "type", "error_code" and "error_msg" (and
 * "service" for social requests), whatever SocialHive put in it. A negative return value means
 * the request was not sent (-9 invalid, -16 service not supported) and no callback comes.
 */
public class Peppermint {
    private final Activity activity;
    private String appId = null;
    private int zone = 0;

    public Peppermint(Activity activity) {
        this.activity = activity;
    }

    /** zone: 0 live, 1 sandbox, 2 staging. Returns 0, or -1 without an app id. */
    public int initializeEx(String appId, int zone) {
        // A null or empty appId returns -1 and leaves the earlier appId and zone unchanged.
        if (TextUtils.isEmpty(appId))
            return -1;
        this.appId = appId;
        this.zone = zone;
        return 0;
    }

    public int asyncRequest(final String subPath, JSONObject json, final PeppermintCallback cb) {
        // Returns SocialHive's own code. cb is called from the listener without a null check, so
        // it must not be null.
        return SocialHive.INSTANCE.asyncRequest(subPath, json, new SocialHive.AsyncRequestListener() {
            @Override
            public void onComplete(ResultAPI result, JSONObject responseJsonData) {
                cb.run(answer(result, responseJsonData, subPath, null));
            }
        });
    }

    public int socialRequest(final String service, final String api, JSONObject json, final PeppermintCallback cb) {
        return SocialHive.INSTANCE.socialRequest(service, api, json, new SocialHive.SocialRequestListener() {
            @Override
            public void onComplete(ResultAPI result, JSONObject responseJsonData) {
                cb.run(answer(result, responseJsonData, api, service));
            }
        });
    }

    /** Opens the social web page of type (e.g. "message/view/42"), with queryData as its query. */
    public int showDialog(final String type, String queryData, final PeppermintCallback cb) {
        // Without a type the dialog is not opened and cb is never called.
        if (TextUtils.isEmpty(type))
            return -9;
        // For example, type "message/view/42" with queryData "a=1" gives "message/view/42?a=1".
        // queryData is appended exactly as given.
        String subPath = TextUtils.isEmpty(queryData) ? type : type + "?" + queryData;
        SocialHive.INSTANCE.showHiveDialog(subPath, new SocialHive.ShowHiveDialogDataListener() {
            @Override
            public void onShowHiveDialogWithData(ResultAPI result, JSONObject jsonData) {
                cb.run(answer(result, jsonData, type, null));
            }
        });
        // 0 only means the dialog was requested. Its outcome arrives in cb.
        return 0;
    }

    public int showDialogForChatbot(String additionalInfo, final PeppermintCallback cb) {
        String vid = C2SModule.getVID();
        SocialHive.INSTANCE.showHiveDialog(SocialHive.HiveDialogType.CHATBOT, vid != null ? vid : "", additionalInfo, new SocialHive.ShowHiveDialogListener() {
            @Override
            public void onShowHiveDialog(ResultAPI result) {
                // No data comes back, so the answer holds only type "chatbot" and the error
                // fields.
                cb.run(answer(result, null, "chatbot", null));
            }
        });
        return 0;
    }

    /** Nothing here signs in with Play Games, so this is always HUB_E_SOCIAL_PGS_FALSE. */
    public static int getIsPGS() {
        return SocialPeppermintConstant.ReturnType.HUB_E_SOCIAL_PGS_FALSE;
    }

    private static JSONObject answer(ResultAPI result, JSONObject data, String type, String service) {
        JSONObject json = new JSONObject();
        try {
            // SocialHive's keys are copied first, so its values win. The defaults below only fill
            // keys it left out.
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    json.put(key, data.get(key));
                }
            }
            if (!json.has("type"))
                json.put("type", type);
            if (service != null && !json.has("service"))
                json.put("service", service);
            if (!json.has("error_code"))
                json.put("error_code", result.isSuccess() ? 0 : (result.getErrorCode() != 0 ? result.getErrorCode() : -1));
            if (!json.has("error_msg"))
                json.put("error_msg", result.isSuccess() ? "" : result.getMessage());
        } catch (Exception e) {
            // Exceptions are only printed. The partly filled object is still returned, so the
            // callback always runs.
            e.printStackTrace();
        }
        return json;
    }
}
