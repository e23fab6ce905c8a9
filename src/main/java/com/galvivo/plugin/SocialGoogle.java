package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.social.SocialGoogle; results go back through callEngine.
 */
public class SocialGoogle {
    private ICallEngine callEngine;

    public SocialGoogle(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * The reply holds one object under "profile", not a list.
     */
    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.social.SocialGoogle.INSTANCE.getMyProfile(new com.galvivo.social.SocialGoogle.SocialProfileGoogleListener() {
            @Override
            public void onProfile(ResultAPI result, com.galvivo.social.SocialGoogle.ProfileGoogle profile) {
                JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
                try {
                    // "profile" is left out when the SDK gives null, so the engine must allow for
                    // a missing key.
                    if (profile != null) jsonResponse.put("profile", profile.toJSON());
                } catch (Exception e) {
                }
                callEngine.callEngine(targetObject, jsonResponse.toString());
            }
        });
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // With no recent activity nothing runs and no callback is sent.
        if (HiveActivity.INSTANCE.getRecentActivity() == null) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("getMyProfile".equals(method)) {
                    getMyProfile(targetObject, jsonParam);
                }
            }
        });

        return "";
    }
}
