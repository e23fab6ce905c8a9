/*
 * Forwards game-service calls from the engine to the com.galvivo.ProviderGoogle singleton.
 * executeNative runs achievementsReveal, achievementsUnlock, achievementsIncrement and
 * leaderboardsSubmitScore on the calling thread, and posts showAchievements, showLeaderboards and
 * getGooglePlayerId to the recent activity's UI thread. The direct methods check an optional
 * "handler" field: when it is empty or absent, the SDK is called without a listener and the engine
 * hears nothing; otherwise the result comes back through callEngine to targetObject. Every public
 * method returns "" to its caller.
 */
package com.galvivo.plugin;

import android.text.TextUtils;
import android.util.Base64;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.ProviderGoogle, with the same targetObject and callEngine
 * conventions as Promotion.
 */
public class ProviderGoogle {
    /**
     * Set only by the constructor and used by every listener to deliver results.
     */
    private ICallEngine callEngine = null;

    public ProviderGoogle(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Only whether handler is empty matters; its text is never used, so any non-empty value
     * requests a response.
     */
    public String achievementsReveal(final String targetObject, final JSONObject jsonParam) {
        String achievementId = jsonParam.optString("achievementId");

        String handler = jsonParam.optString("handler");
        if (TextUtils.isEmpty(handler)) {
            com.galvivo.ProviderGoogle.INSTANCE.achievementsReveal(achievementId);
        } else {
            com.galvivo.ProviderGoogle.INSTANCE.achievementsReveal(achievementId, new com.galvivo.ProviderGoogle.GoogleAchievementsListener() {
                @Override
                public void onAchievementsResult(final ResultAPI result) {
                    JSONObject res = HivePlugin.createResponse(result, jsonParam);
                    String resStr = res.toString();

                    callEngine.callEngine(targetObject, resStr);
                }
            });
        }
        return "";
    }

    public String achievementsUnlock(final String targetObject, final JSONObject jsonParam) {
        String achievementId = jsonParam.optString("achievementId");

        String handler = jsonParam.optString("handler");
        if (TextUtils.isEmpty(handler)) {
            com.galvivo.ProviderGoogle.INSTANCE.achievementsUnlock(achievementId);
        } else {
            com.galvivo.ProviderGoogle.INSTANCE.achievementsUnlock(achievementId, new com.galvivo.ProviderGoogle.GoogleAchievementsListener() {
                @Override
                public void onAchievementsResult(final ResultAPI result) {
                    JSONObject res = HivePlugin.createResponse(result, jsonParam);
                    String resStr = res.toString();

                    callEngine.callEngine(targetObject, resStr);
                }
            });
        }
        return "";
    }

    /**
     * optInt gives 0 when value is missing or not numeric, and a fractional number is truncated,
     * so 2.7 becomes an increment of 2.
     */
    public String achievementsIncrement(final String targetObject, final JSONObject jsonParam) {
        String incrementalAchievementId = jsonParam.optString("incrementalAchievementId");
        int value = jsonParam.optInt("value");

        String handler = jsonParam.optString("handler");
        if (TextUtils.isEmpty(handler)) {
            com.galvivo.ProviderGoogle.INSTANCE.achievementsIncrement(incrementalAchievementId, value);
        } else {
            com.galvivo.ProviderGoogle.INSTANCE.achievementsIncrement(incrementalAchievementId, value, new com.galvivo.ProviderGoogle.GoogleAchievementsListener() {
                @Override
                public void onAchievementsResult(final ResultAPI result) {
                    JSONObject res = HivePlugin.createResponse(result, jsonParam);
                    String resStr = res.toString();

                    callEngine.callEngine(targetObject, resStr);
                }
            });
        }
        return "";
    }

    public String showAchievements(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.INSTANCE.showAchievements(new com.galvivo.ProviderGoogle.GoogleAchievementsListener() {
            @Override
            public void onAchievementsResult(final ResultAPI result) {
                JSONObject res = HivePlugin.createResponse(result, jsonParam);
                String resStr = res.toString();

                callEngine.callEngine(targetObject, resStr);
            }
        });
        return "";
    }

    public String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonParam) {
        String leaderboardId = jsonParam.optString("leaderboardId");
        // optLong defaults to 0 when score is missing. The value is boxed into Long before it
        // reaches the SDK.
        Long score = jsonParam.optLong("score");

        String handler = jsonParam.optString("handler");
        if (TextUtils.isEmpty(handler)) {
            com.galvivo.ProviderGoogle.INSTANCE.leaderboardsSubmitScore(leaderboardId, score);
        } else {
            com.galvivo.ProviderGoogle.INSTANCE.leaderboardsSubmitScore(leaderboardId, score, new com.galvivo.ProviderGoogle.GoogleLeaderboardsListener() {
                @Override
                public void onLeaderboardsResult(final ResultAPI result) {
                    JSONObject res = HivePlugin.createResponse(result, jsonParam);
                    String resStr = res.toString();

                    callEngine.callEngine(targetObject, resStr);
                }
            });
        }
        return "";
    }

    public String showLeaderboards(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.INSTANCE.showLeaderboards(new com.galvivo.ProviderGoogle.GoogleLeaderboardsListener() {
            @Override
            public void onLeaderboardsResult(final ResultAPI result) {
                JSONObject res = HivePlugin.createResponse(result, jsonParam);
                String resStr = res.toString();

                callEngine.callEngine(targetObject, resStr);
            }
        });
        return "";
    }

    /**
     * Both strings are Base64-encoded before sending, so the engine must decode googlePlayerId and
     * authCode. The outer catch covers only an exception thrown while the listener is registered,
     * and in that case nothing is sent.
     */
    public String getGooglePlayerId(final String targetObject, final JSONObject jsonParam) {
        try {
            com.galvivo.ProviderGoogle.INSTANCE.getGooglePlayerId(new com.galvivo.ProviderGoogle.GooglePlayerIdListener() {
                @Override
                public void onPlayerIdResult(final ResultAPI result, final String googleplayerid, final String authcode) {
                    JSONObject res = HivePlugin.createResponse(result, jsonParam);
                    try {
                        res.put("googlePlayerId", getBase64encode(googleplayerid));
                        res.put("authCode", getBase64encode(authcode));
                    } catch (Exception e) {
                    }
                    String resStr = res.toString();

                    callEngine.callEngine(targetObject, resStr);
                }
            });
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Encodes the UTF-8 bytes of str without line breaks (NO_WRAP), so the result fits in one JSON
     * string line. For example, "ab" becomes "YWI=". A null str throws inside the try, and the
     * method then returns "".
     */
    private String getBase64encode(String str) {
        String encode = "";
        try {
            encode = Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            encode = "";
        }
        return encode;
    }

    /**
     * Mirrors Promotion.executeNative, except that the UI-thread group is gated on
     * getRecentActivity() being non-null rather than on isActivityInitialized, and a miss is
     * logged as an error.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if ("achievementsReveal".equals(method)) {
            return achievementsReveal(targetObject, jsonParam);
        } else if ("achievementsUnlock".equals(method)) {
            return achievementsUnlock(targetObject, jsonParam);
        } else if ("achievementsIncrement".equals(method)) {
            return achievementsIncrement(targetObject, jsonParam);
        } else if ("leaderboardsSubmitScore".equals(method)) {
            return leaderboardsSubmitScore(targetObject, jsonParam);
        }

        if (HiveActivity.INSTANCE.getRecentActivity() == null) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // Names that match no branch are posted and then ignored, and "" is still returned to the
        // caller.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                if ("showAchievements".equals(method)) {
                    showAchievements(targetObject, jsonParam);
                } else if ("showLeaderboards".equals(method)) {
                    showLeaderboards(targetObject, jsonParam);
                } else if ("getGooglePlayerId".equals(method)) {
                    getGooglePlayerId(targetObject, jsonParam);
                }
            }
        });

        return "";
    }
}
