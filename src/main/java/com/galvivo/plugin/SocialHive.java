package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.social.HivePicture;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.SocialHive. Results go back through callEngine to the
 * target object; the plain server requests (save data, wall, images, friend requests, guest
 * identity, ...) go through asyncRequest by their sub-path, the Facebook and Google requests
 * through socialRequest.
 */
public class SocialHive {
    private ICallEngine callEngine;

    public SocialHive(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * "profileList" is always sent, empty for a null list. result may be null on the
     * unknown-friendType path.
     */
    private void profileCallback(String targetObject, JSONObject jsonParam, ResultAPI result, ArrayList<com.galvivo.SocialHive.ProfileHive> profileList) {
        JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
        try {
            JSONArray list = new JSONArray();
            if (profileList != null) {
                for (com.galvivo.SocialHive.ProfileHive profile : profileList) list.put(profile.toJSON());
            }
            jsonResponse.put("profileList", list);
        } catch (Exception e) {
        }
        callEngine.callEngine(targetObject, jsonResponse.toString());
    }

    private com.galvivo.SocialHive.ProfileListener profileListener(final String targetObject, final JSONObject jsonParam) {
        return new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI result, ArrayList<com.galvivo.SocialHive.ProfileHive> profileList) {
                profileCallback(targetObject, jsonParam, result, profileList);
            }
        };
    }

    /**
     * When value is null only the base response is sent and key is unused, so callers may pass
     * null for both.
     */
    private void jsonCallback(String targetObject, JSONObject jsonParam, ResultAPI result, String key, Object value) {
        JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);
        try {
            if (value != null) jsonResponse.put(key, value);
        } catch (Exception e) {
        }
        callEngine.callEngine(targetObject, jsonResponse.toString());
    }

    private com.galvivo.SocialHive.SendMessageListener sendMessageListener(final String targetObject, final JSONObject jsonParam) {
        return new com.galvivo.SocialHive.SendMessageListener() {
            @Override
            public void onSendMessage(ResultAPI result) {
                jsonCallback(targetObject, jsonParam, result, null, null);
            }
        };
    }

    /**
     * A null array gives a zero-length array, never null. Elements go through optString, so 7
     * becomes "7".
     */
    private static String[] toStringArray(JSONArray array) {
        String[] list = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < list.length; i++) list[i] = array.optString(i);
        return list;
    }

    /**
     * A missing "messageContent" yields all strings "" and usePush false.
     */
    private static com.galvivo.SocialHive.MessageContent toMessageContent(JSONObject jsonParam) {
        JSONObject content = jsonParam.optJSONObject("messageContent");
        if (content == null) content = new JSONObject();
        return new com.galvivo.SocialHive.MessageContent(content.optString("vid"), content.optString("uid"), content.optString("message"),
                content.optString("imageUrl"), content.optString("thumbnailUrl"), content.optBoolean("usePush"));
    }

    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.INSTANCE.getMyProfile(profileListener(targetObject, jsonParam));
        return "";
    }

    public String setMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.INSTANCE.setMyProfile(jsonParam.optString("displayName"), profileListener(targetObject, jsonParam));
        return "";
    }

    public String getFriends(final String targetObject, final JSONObject jsonParam) {
        // valueOf throws for an unknown friendType; the engine then gets a callback with an empty profile list.
        com.galvivo.SocialHive.FriendType friendType;
        try {
            // Upper-casing makes the match case-insensitive, e.g. "game" becomes "GAME". Locale.US
            // keeps the result the same on every device locale. A missing key gives "", which also
            // throws.
            friendType = com.galvivo.SocialHive.FriendType.valueOf(jsonParam.optString("friendType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "getFriends: unknown friendType");
            profileCallback(targetObject, jsonParam, null, null);
            return "";
        }
        com.galvivo.SocialHive.INSTANCE.getFriends(friendType, profileListener(targetObject, jsonParam));
        return "";
    }

    public String getProfiles(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.INSTANCE.getProfiles(toStringArray(jsonParam.optJSONArray("vidList")), profileListener(targetObject, jsonParam));
        return "";
    }

    public String sendMessage(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.INSTANCE.sendMessage(toMessageContent(jsonParam), sendMessageListener(targetObject, jsonParam));
        return "";
    }

    public String sendInvitationMessage(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.INSTANCE.sendInvitationMessage(toMessageContent(jsonParam), sendMessageListener(targetObject, jsonParam));
        return "";
    }

    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.INSTANCE.getBadgeInfo(new com.galvivo.SocialHive.SocialBadgeListener() {
            @Override
            public void onSocialBadge(ResultAPI result, com.galvivo.SocialHive.SocialBadge badge) {
                jsonCallback(targetObject, jsonParam, result, "badge", badge == null ? null : badge.toJSON());
            }
        });
        return "";
    }

    public String showHiveDialog(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.HiveDialogType dialogType;
        try {
            // Same casing as getFriends. On an unknown type the engine gets the base response with
            // no result and no data.
            dialogType = com.galvivo.SocialHive.HiveDialogType.valueOf(jsonParam.optString("hiveDialogType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "showHiveDialog: unknown hiveDialogType");
            jsonCallback(targetObject, jsonParam, null, null, null);
            return "";
        }
        // has() passes null, not "", when "additionalInfo" is absent.
        String additionalInfo = jsonParam.has("additionalInfo") ? jsonParam.optString("additionalInfo") : null;
        com.galvivo.SocialHive.INSTANCE.showHiveDialog(dialogType, jsonParam.optString("vid"), additionalInfo, new com.galvivo.SocialHive.ShowHiveDialogListener() {
            @Override
            public void onShowHiveDialog(ResultAPI result) {
                jsonCallback(targetObject, jsonParam, result, null, null);
            }
        });
        return "";
    }

    /**
     * Returns the request's code at once ("code"); the reply JSON comes later through callEngine.
     */
    public String asyncRequest(final String targetObject, final JSONObject jsonParam) {
        // asyncRequest returns its code synchronously and calls back later. A missing "jsonData"
        // is passed as null.
        int code = com.galvivo.SocialHive.INSTANCE.asyncRequest(jsonParam.optString("subPath"), jsonParam.optJSONObject("jsonData"), new com.galvivo.SocialHive.AsyncRequestListener() {
            @Override
            public void onComplete(ResultAPI result, JSONObject responseJsonData) {
                // "responseJsonData" is left out when the SDK gives null.
                jsonCallback(targetObject, jsonParam, result, "responseJsonData", responseJsonData);
            }
        });
        // The immediate reply has no ResultAPI. Only the later callback carries a result.
        JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);
        try { jsonResponse.put("code", code); } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String socialRequest(final String targetObject, final JSONObject jsonParam) {
        // A missing "service" or "apiName" is passed as "".
        int code = com.galvivo.SocialHive.INSTANCE.socialRequest(jsonParam.optString("service"), jsonParam.optString("apiName"), jsonParam.optJSONObject("jsonData"), new com.galvivo.SocialHive.SocialRequestListener() {
            @Override
            public void onComplete(ResultAPI result, JSONObject responseJsonData) {
                jsonCallback(targetObject, jsonParam, result, "responseJsonData", responseJsonData);
            }
        });
        JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);
        try { jsonResponse.put("code", code); } catch (Exception e) {}
        return jsonResponse.toString();
    }

    private HivePicture.HivePictureResultListener pictureListener(final String targetObject, final JSONObject jsonParam) {
        return new HivePicture.HivePictureResultListener() {
            @Override
            public void onHivePictureResult(ResultAPI result, String base64encodeString) {
                // "image" is left out when the picture string is null.
                jsonCallback(targetObject, jsonParam, result, "image", base64encodeString);
            }
        };
    }

    public String getPictureFromGallery(final String targetObject, final JSONObject jsonParam) {
        // Defaults apply when a key is missing, or for optInt also when it is not a number: 1024,
        // "JPEG", 100.
        HivePicture.INSTANCE.getPictureFromGallery(jsonParam.optInt("maxLongSize", 1024), jsonParam.optString("outputFileType", "JPEG"),
                jsonParam.optInt("quality", 100), pictureListener(targetObject, jsonParam));
        return "";
    }

    public String getPictureFromCamera(final String targetObject, final JSONObject jsonParam) {
        HivePicture.INSTANCE.getPictureFromCamera(jsonParam.optInt("maxLongSize", 1024), jsonParam.optString("outputFileType", "JPEG"),
                jsonParam.optInt("quality", 100), pictureListener(targetObject, jsonParam));
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // The request routers answer at once with their code; everything else runs on the UI thread.
        if ("asyncRequest".equals(method)) {
            return asyncRequest(targetObject, jsonParam);
        } else if ("socialRequest".equals(method)) {
            return socialRequest(targetObject, jsonParam);
        }

        // Checked only after the request routers, so those two work without an activity.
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
                } else if ("setMyProfile".equals(method)) {
                    setMyProfile(targetObject, jsonParam);
                } else if ("getFriends".equals(method)) {
                    getFriends(targetObject, jsonParam);
                } else if ("getProfiles".equals(method)) {
                    getProfiles(targetObject, jsonParam);
                } else if ("sendMessage".equals(method)) {
                    sendMessage(targetObject, jsonParam);
                } else if ("sendInvitationMessage".equals(method)) {
                    sendInvitationMessage(targetObject, jsonParam);
                } else if ("getBadgeInfo".equals(method)) {
                    getBadgeInfo(targetObject, jsonParam);
                } else if ("showHiveDialog".equals(method)) {
                    showHiveDialog(targetObject, jsonParam);
                } else if ("getPictureFromGallery".equals(method)) {
                    getPictureFromGallery(targetObject, jsonParam);
                } else if ("getPictureFromCamera".equals(method)) {
                    getPictureFromCamera(targetObject, jsonParam);
                }
            }
        });

        return "";
    }
}
