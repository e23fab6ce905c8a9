package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.social.SocialFacebook; results go back through callEngine.
 */
public class SocialFacebook {
    private ICallEngine callEngine;

    public SocialFacebook(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * A null value adds nothing, so postFacebook can pass a null key without put being reached.
     */
    private void respond(String targetObject, JSONObject jsonParam, ResultAPI result, String key, Object value) {
        JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
        try {
            if (value != null) jsonResponse.put(key, value);
        } catch (Exception e) {
        }
        callEngine.callEngine(targetObject, jsonResponse.toString());
    }

    /**
     * getMyProfile and getFriends share this listener, so both reply under "profileList".
     */
    private com.galvivo.social.SocialFacebook.ProfileListener profileListener(final String targetObject, final JSONObject jsonParam) {
        return new com.galvivo.social.SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, ArrayList<com.galvivo.social.SocialFacebook.ProfileFacebook> profileList) {
                // "profileList" is always present in the reply, as an empty array when the SDK
                // gives null.
                JSONArray list = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.social.SocialFacebook.ProfileFacebook profile : profileList) list.put(profile.toJSON());
                }
                respond(targetObject, jsonParam, result, "profileList", list);
            }
        };
    }

    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.social.SocialFacebook.INSTANCE.getMyProfile(profileListener(targetObject, jsonParam));
        return "";
    }

    public String getFriends(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.social.SocialFacebook.INSTANCE.getFriends(profileListener(targetObject, jsonParam));
        return "";
    }

    public String showInvitationDialog(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.social.SocialFacebook.SocialFacebookMessage message = new com.galvivo.social.SocialFacebook.SocialFacebookMessage();
        // A missing "message" is sent as "".
        message.setMessage(jsonParam.optString("message"));
        com.galvivo.social.SocialFacebook.INSTANCE.showInvitationDialog(message, new com.galvivo.social.SocialFacebook.ShowInvitationDialogListener() {
            @Override
            public void onShowInvitationDialog(ResultAPI result, ArrayList<String> invitedUserList) {
                // Unlike profileList, "invitedUserList" is left out when the SDK gives null.
                respond(targetObject, jsonParam, result, "invitedUserList", invitedUserList == null ? null : new JSONArray(invitedUserList));
            }
        });
        return "";
    }

    public String postFacebook(final String targetObject, final JSONObject jsonParam) {
        // A missing "link" is passed as "".
        com.galvivo.social.SocialFacebook.INSTANCE.postFacebook(jsonParam.optString("link"), new com.galvivo.social.SocialFacebook.PostFacebookListener() {
            @Override
            public void onPost(ResultAPI result) {
                respond(targetObject, jsonParam, result, null, null);
            }
        });
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // With no recent activity nothing runs and the engine never gets a callback.
        if (HiveActivity.INSTANCE.getRecentActivity() == null) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // A method name not listed below is ignored without a reply.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("getMyProfile".equals(method)) {
                    getMyProfile(targetObject, jsonParam);
                } else if ("getFriends".equals(method)) {
                    getFriends(targetObject, jsonParam);
                } else if ("showInvitationDialog".equals(method)) {
                    showInvitationDialog(targetObject, jsonParam);
                } else if ("postFacebook".equals(method)) {
                    postFacebook(targetObject, jsonParam);
                }
            }
        });

        return "";
    }
}
