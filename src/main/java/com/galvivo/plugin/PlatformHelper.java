package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.platformhelper.PlatformShare;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.PlatformHelper. Results go back through callEngine.
 */
public class PlatformHelper {
    private ICallEngine callEngine;

    public PlatformHelper(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /** {"shareType": 1 text or 2 media, "shareSubject", "shareText", "shareMedia": [paths]}; reply {"isSuccess"}. */
    public String share(final String targetObject, final JSONObject jsonParam) {
        // optInt gives 0 when "shareType" is missing or not a number, and that 0 is passed on
        // unchanged.
        PlatformShare platformShare = new PlatformShare();
        platformShare.setShareType(jsonParam.optInt(PlatformShare.Companion.getSHARE_TYPE()));
        // The has() checks leave subject and text unset when their keys are absent, rather than
        // set to "".
        if (jsonParam.has(PlatformShare.Companion.getDATA_SUBJECT()))
            platformShare.setSubject(jsonParam.optString(PlatformShare.Companion.getDATA_SUBJECT()));
        if (jsonParam.has(PlatformShare.Companion.getDATA_TEXT()))
            platformShare.setText(jsonParam.optString(PlatformShare.Companion.getDATA_TEXT()));
        JSONArray media = jsonParam.optJSONArray(PlatformShare.Companion.getDATA_MEDIA());
        // A missing or non-array "shareMedia" leaves media unset. Each element is read through
        // optString, so a number such as 5 becomes "5".
        if (media != null) {
            String[] paths = new String[media.length()];
            for (int i = 0; i < media.length(); i++) paths[i] = media.optString(i);
            platformShare.setMedia(paths);
        }
        com.galvivo.PlatformHelper.INSTANCE.share(platformShare, new com.galvivo.PlatformHelper.PlatformHelperListener() {
            @Override
            public void onShare(boolean isSuccess) {
                // The share callback has no ResultAPI, so the reply carries only isSuccess.
                JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);
                try {
                    jsonResponse.put("isSuccess", isSuccess);
                } catch (Exception e) {}
                callEngine.callEngine(targetObject, jsonResponse.toString());
            }
        });
        return "";
    }

    /** {"requests": [permission names]}; reply {"resultAPI", "granted": [...], "denied": [...]}. */
    public String requestUserPermissions(final String targetObject, final JSONObject jsonParam) {
        List<String> requests = new ArrayList<String>();
        // A missing or non-array "requests" gives an empty list, which is still passed to the SDK.
        JSONArray array = jsonParam.optJSONArray("requests");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) requests.add(array.optString(i));
        }
        com.galvivo.PlatformHelper.INSTANCE.requestUserPermissions(requests, new com.galvivo.PlatformHelper.RequestUserPermissionsListener() {
            @Override
            public void onRequestUserPermissions(ResultAPI result, ArrayList<String> granted, ArrayList<String> denied) {
                JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
                try {
                    jsonResponse.put("granted", new JSONArray(granted));
                    jsonResponse.put("denied", new JSONArray(denied));
                } catch (Exception e) {}
                callEngine.callEngine(targetObject, jsonResponse.toString());
            }
        });
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // With no recent activity nothing runs and the engine never gets a callback for this call.
        if (HiveActivity.INSTANCE.getRecentActivity() == null) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // runOnUiThread runs at once when already on the UI thread and posts otherwise. A method
        // name not listed below is ignored without a reply.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                if ("share".equals(method)) {
                    share(targetObject, jsonParam);
                } else if ("requestUserPermissions".equals(method)) {
                    requestUserPermissions(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
