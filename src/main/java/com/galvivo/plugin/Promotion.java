/*
 * Forwards calls from a game engine to the com.galvivo.Promotion singleton and turns the SDK's
 * answers into JSON strings for the engine. executeNative is the entry point. getOfferwallState,
 * setEngagementReady, processURI and updatePromotionData run on the calling thread and return
 * their result directly. Every other method name is posted to the recent activity's UI thread, and
 * the caller gets an empty string at once. The posted methods read enums and strings from
 * jsonParam, call the SDK, and later send each result through callEngine to targetObject, building
 * it with HivePlugin.createResponse and the same jsonParam. The only state the methods share is
 * the callEngine given to the constructor.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Promotion. Each public method takes the engine's target object
 * and a JSON parameter object, and returns a string to the caller. Asynchronous results are
 * delivered later through callEngine to the same target object, while synchronous ones are
 * returned directly as a JSON string.
 */
public class Promotion {
    /**
     * Set only by the constructor. Every listener uses it, and so do the unknown-type paths in
     * showPromotion, showCustomContents and getViewInfo.
     */
    private ICallEngine callEngine = null;

    public Promotion(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Shared by the listeners of showPromotion, showCustomContents, showOfferwall and showExit. It
     * maps each result type to the string the engine expects: OPENED becomes "OPEN", CLOSED
     * becomes "CLOSE" and NEED_TO_EXIT becomes "EXIT", while START_PLAYBACK, FINISH_PLAYBACK and
     * GOBACK keep their own names. Any other constant leaves promotionEventType out, and the base
     * response is still sent.
     */
    private void promotionViewCallback(final String targetObject, final JSONObject jsonParam, final ResultAPI result, final com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {
        JSONObject res = HivePlugin.createResponse(result, jsonParam);
        // A switch on a null enum throws NullPointerException, which this catch swallows along
        // with any failing put. The engine then still receives the response, just without
        // promotionEventType.
        try {
            switch (promotionViewResultType) {
                case OPENED:
                    res.put("promotionEventType", "OPEN");
                    break;
                case CLOSED:
                    res.put("promotionEventType", "CLOSE");
                    break;
                case START_PLAYBACK:
                    res.put("promotionEventType", "START_PLAYBACK");
                    break;
                case FINISH_PLAYBACK:
                    res.put("promotionEventType", "FINISH_PLAYBACK");
                    break;
                case NEED_TO_EXIT:
                    res.put("promotionEventType", "EXIT");
                    break;
                case GOBACK:
                    res.put("promotionEventType", "GOBACK");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        String resStr = res.toString();

        callEngine.callEngine(targetObject, resStr);
    }

    /**
     * Reached on the UI thread through executeNative and returns "" immediately. Each view event
     * the SDK reports is forwarded through promotionViewCallback with this call's targetObject and
     * jsonParam.
     */
    public String showPromotion(final String targetObject, final JSONObject jsonParam) {
        // A promotionType that is missing or matches no constant gets a response without a
        // result. Locale.US keeps upper-casing stable, because in a Turkish locale "i" would not
        // become "I".
        com.galvivo.Promotion.PromotionViewType promotionViewType;
        try {
            promotionViewType = com.galvivo.Promotion.PromotionViewType.valueOf(jsonParam.optString("promotionType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "Unknown promotionType: " + jsonParam.optString("promotionType"));
            callEngine.callEngine(targetObject, HivePlugin.createResponse(null, jsonParam).toString());
            return "";
        }
        // optBoolean yields false when isForced is missing, so a forced display must be asked for
        // explicitly.
        Boolean isForced = jsonParam.optBoolean("isForced");

        com.galvivo.Promotion.INSTANCE.showPromotion(promotionViewType, isForced, new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(final ResultAPI result, final com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {
                promotionViewCallback(targetObject, jsonParam, result, promotionViewResultType);
            }
        });
        return "";
    }

    public String showCustomContents(final String targetObject, final JSONObject jsonParam) {
        // Same valueOf rule as in showPromotion: an unknown or empty customType is answered before
        // the SDK is called.
        com.galvivo.Promotion.PromotionCustomType promotionCustomType;
        try {
            promotionCustomType = com.galvivo.Promotion.PromotionCustomType.valueOf(jsonParam.optString("customType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "Unknown customType: " + jsonParam.optString("customType"));
            callEngine.callEngine(targetObject, HivePlugin.createResponse(null, jsonParam).toString());
            return "";
        }
        // optString returns "" when contentsKey is absent, so the SDK receives an empty key rather
        // than null.
        String contentsKey = jsonParam.optString("contentsKey");

        com.galvivo.Promotion.INSTANCE.showCustomContents(promotionCustomType, contentsKey, new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(final ResultAPI result, final com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {
                promotionViewCallback(targetObject, jsonParam, result, promotionViewResultType);
            }
        });
        return "";
    }

    /**
     * Synchronous: the state is read on the calling thread and the JSON is returned rather than
     * sent through callEngine. No ResultAPI is passed to createResponse. name() gives the
     * constant's exact spelling; if getOfferwallState returned null, name() would throw and the
     * catch would leave offerwallState out.
     */
    public String getOfferwallState(final String targetObject, final JSONObject jsonParam) {
        JSONObject res = HivePlugin.createResponse(null, jsonParam);
        try {
            res.put("offerwallState", com.galvivo.Promotion.INSTANCE.getOfferwallState().name());
        } catch (Exception e) {
        }

        return res.toString();
    }

    /**
     * Reads nothing from jsonParam itself; jsonParam is only passed on to createResponse for each
     * event.
     */
    public String showOfferwall(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.INSTANCE.showOfferwall(new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(final ResultAPI result, final com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {
                promotionViewCallback(targetObject, jsonParam, result, promotionViewResultType);
            }
        });
        return "";
    }

    /**
     * The SDK call takes no listener, so the engine receives no response for this method.
     */
    public String showNativeReview(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.INSTANCE.showNativeReview();
        return "";
    }

    public String showExit(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.INSTANCE.showExit(new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(final ResultAPI result, final com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {
                promotionViewCallback(targetObject, jsonParam, result, promotionViewResultType);
            }
        });
        return "";
    }

    /**
     * Uses the same customType parsing and early empty response as showCustomContents. Here the
     * listener delivers a list of view infos instead of view events, and it is answered once per
     * onReceiveInfo call.
     */
    public String getViewInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.PromotionCustomType promotionCustomType;
        try {
            promotionCustomType = com.galvivo.Promotion.PromotionCustomType.valueOf(jsonParam.optString("customType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "Unknown customType: " + jsonParam.optString("customType"));
            callEngine.callEngine(targetObject, HivePlugin.createResponse(null, jsonParam).toString());
            return "";
        }
        String contentsKey = jsonParam.optString("contentsKey");

        com.galvivo.Promotion.INSTANCE.getViewInfo(promotionCustomType, contentsKey, new com.galvivo.Promotion.PromotionViewInfoListener() {
            @Override
            public void onReceiveInfo(final ResultAPI result, final ArrayList<com.galvivo.Promotion.PromotionViewInfo> viewInfoList) {
                JSONObject res = HivePlugin.createResponse(result, jsonParam);

                try {
                    JSONArray viewInfoJsonList = new JSONArray();
                    // A null list still produces an empty viewInfoList array, so the key is
                    // present unless a toJSON call or the put throws, in which case the catch
                    // leaves it out.
                    if (viewInfoList != null) {
                        for (com.galvivo.Promotion.PromotionViewInfo promotionViewInfo : viewInfoList) {
                            viewInfoJsonList.put(promotionViewInfo.toJSON());
                        }
                    }

                    res.put("viewInfoList", viewInfoJsonList);
                } catch (Exception e) {
                }
                String resStr = res.toString();

                callEngine.callEngine(targetObject, resStr);
            }
        });
        return "";
    }

    /**
     * Takes no input from jsonParam. Badges are serialized under badgeInfoList with the same
     * null-to-empty-array rule as getViewInfo.
     */
    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.INSTANCE.getBadgeInfo(new com.galvivo.Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(final ResultAPI result, final ArrayList<com.galvivo.Promotion.PromotionBadge> badgeList) {
                JSONObject res = HivePlugin.createResponse(result, jsonParam);

                try {
                    JSONArray badgeInfoJsonList = new JSONArray();
                    if (badgeList != null) {
                        for (com.galvivo.Promotion.PromotionBadge badge : badgeList) {
                            badgeInfoJsonList.put(badge.toJSON());
                        }
                    }

                    res.put("badgeInfoList", badgeInfoJsonList);
                } catch (Exception e) {
                }
                String resStr = res.toString();

                callEngine.callEngine(targetObject, resStr);
            }
        });
        return "";
    }

    public String getBannerInfo(final String targetObject, final JSONObject jsonParam) {
        String campaignTypeString = jsonParam.optString("campaignType");
        String bannerTypeString = jsonParam.optString("bannerType");

        // Each string is lower-cased with the default locale and compared exactly, falling back to
        // a default. campaignType "notice" gives NOTICE, "all" gives ALL, and anything else,
        // including a missing field, gives EVENT. bannerType "great" gives GREAT, "small" gives
        // SMALL, and otherwise ROLLING. For example, {"campaignType":"ALL","bannerType":"wide"}
        // becomes ALL and ROLLING.
        com.galvivo.Promotion.PromotionCampaignType campaignType = com.galvivo.Promotion.PromotionCampaignType.EVENT;
        if (campaignTypeString.toLowerCase().equals("notice")) {
            campaignType = com.galvivo.Promotion.PromotionCampaignType.NOTICE;
        } else if (campaignTypeString.toLowerCase().equals("all")) {
            campaignType = com.galvivo.Promotion.PromotionCampaignType.ALL;
        }

        com.galvivo.Promotion.PromotionBannerType bannerType = com.galvivo.Promotion.PromotionBannerType.ROLLING;
        if (bannerTypeString.toLowerCase().equals("great")) {
            bannerType = com.galvivo.Promotion.PromotionBannerType.GREAT;
        } else if (bannerTypeString.toLowerCase().equals("small")) {
            bannerType = com.galvivo.Promotion.PromotionBannerType.SMALL;
        }

        com.galvivo.Promotion.INSTANCE.getBannerInfo(campaignType, bannerType, new com.galvivo.Promotion.PromotionBannerInfoListener() {
            @Override
            public void onReceiveInfo(final ResultAPI result, final ArrayList<com.galvivo.Promotion.PromotionBanner> bannerList) {
                JSONObject res = HivePlugin.createResponse(result, jsonParam);

                try {
                    JSONArray bannerInfoJsonList = new JSONArray();
                    if (bannerList != null) {
                        for (com.galvivo.Promotion.PromotionBanner promotionBanner : bannerList) {
                            bannerInfoJsonList.put(promotionBanner.toJSON());
                        }
                    }

                    res.put("bannerInfoList", bannerInfoJsonList);
                } catch (Exception e) {
                }
                String resStr = res.toString();

                callEngine.callEngine(targetObject, resStr);
            }
        });
        return "";
    }

    /**
     * Unlike getBannerInfo, the raw strings go to the SDK without being mapped to enums, so
     * interpreting their values is left to the SDK's getBannerInfoString. The response has the
     * same bannerInfoList shape.
     */
    public String getBannerInfoString(final String targetObject, final JSONObject jsonParam) {
        String campaignTypeString = jsonParam.optString("campaignType");
        String bannerTypeString = jsonParam.optString("bannerType");
        if (TextUtils.isEmpty(campaignTypeString)) {
            campaignTypeString = "";
        }
        if (TextUtils.isEmpty(bannerTypeString)) {
            bannerTypeString = "";
        }

        com.galvivo.Promotion.INSTANCE.getBannerInfoString(campaignTypeString, bannerTypeString, new com.galvivo.Promotion.PromotionBannerInfoListener() {
            @Override
            public void onReceiveInfo(final ResultAPI result, final ArrayList<com.galvivo.Promotion.PromotionBanner> bannerList) {
                JSONObject res = HivePlugin.createResponse(result, jsonParam);

                try {
                    JSONArray bannerInfoJsonList = new JSONArray();
                    if (bannerList != null) {
                        for (com.galvivo.Promotion.PromotionBanner promotionBanner : bannerList) {
                            bannerInfoJsonList.put(promotionBanner.toJSON());
                        }
                    }
                    res.put("bannerInfoList", bannerInfoJsonList);
                } catch (Exception e) {
                }
                String resStr = res.toString();

                callEngine.callEngine(targetObject, resStr);
            }
        });
        return "";
    }

    /**
     * Flattens the invitation data into one nested object. The three links and the message are
     * copied as they are, qrcode becomes a lowercase hex string via byteArrayToHex, and both
     * campaign lists become arrays through their toJson. A null appInvitationData still yields an
     * empty appInvitationData object.
     */
    public String getAppInvitationData(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.INSTANCE.getAppInvitationData(new com.galvivo.Promotion.AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(final ResultAPI result, final com.galvivo.Promotion.AppInvitationData appInvitationData) {
                JSONObject res = HivePlugin.createResponse(result, jsonParam);

                try {
                    JSONObject invitationData = new JSONObject();
                    if (appInvitationData != null) {
                        invitationData.put("inviteCommonLink", appInvitationData.getInviteCommonLink());
                        invitationData.put("inviteHivemsgLink", appInvitationData.getInviteHivemsgLink());
                        invitationData.put("inviteFacebookLink", appInvitationData.getInviteFacebookLink());
                        // byteArrayToHex returns null for a null or empty array, and
                        // JSONObject.put with a null value removes the key, so qrcode is then
                        // absent. The same holds for any link getter that returns null.
                        invitationData.put("qrcode", byteArrayToHex(appInvitationData.getQrcode()));
                        invitationData.put("inviteMessage", appInvitationData.getInviteMessage());
                        JSONArray eachCampaignJSONArray = new JSONArray();
                        // A null campaign list is stored as an empty array, so eachCampaignList
                        // and stageCampaignList are present whenever appInvitationData is.
                        if (appInvitationData.getEachCampaignList() != null) {
                            for (com.galvivo.Promotion.AppInvitationCampaign appInvitationCampaign : appInvitationData.getEachCampaignList()) {
                                eachCampaignJSONArray.put(appInvitationCampaign.toJson());
                            }
                        }
                        invitationData.put("eachCampaignList", eachCampaignJSONArray);
                        JSONArray stageCampaignJSONArray = new JSONArray();
                        if (appInvitationData.getStageCampaignList() != null) {
                            for (com.galvivo.Promotion.AppInvitationCampaignStage appInvitationCampaignStage : appInvitationData.getStageCampaignList()) {
                                stageCampaignJSONArray.put(appInvitationCampaignStage.toJson());
                            }
                        }
                        invitationData.put("stageCampaignList", stageCampaignJSONArray);
                    }
                    res.put("appInvitationData", invitationData);

                } catch (Exception e) {
                }
                String resStr = res.toString();

                callEngine.callEngine(targetObject, resStr);
            }
        });
        return "";
    }

    /**
     * A missing inviteMessage or inviteLink is passed as "". The response carries only the share
     * result, with no extra fields.
     */
    public String showUAShare(final String targetObject, final JSONObject jsonParam) {
        String inviteMessage = jsonParam.optString("inviteMessage");
        String inviteLink = jsonParam.optString("inviteLink");
        com.galvivo.Promotion.INSTANCE.showUAShare(inviteMessage, inviteLink, new com.galvivo.Promotion.PromotionShareListener() {
            @Override
            public void onPromotionShare(final ResultAPI result) {
                JSONObject res = HivePlugin.createResponse(result, jsonParam);
                String resStr = res.toString();

                callEngine.callEngine(targetObject, resStr);
            }
        });
        return "";
    }

    public String setAdditionalInfo(final String targetObject, final JSONObject jsonParam) {
        // The value is read from the key "setAdditionalInfo". It defaults to "" when absent, and
        // no response is sent.
        String additionalInfo = jsonParam.optString("setAdditionalInfo");
        com.galvivo.Promotion.INSTANCE.setAdditionalInfo(additionalInfo);
        return "";
    }

    /**
     * Synchronous: isReady defaults to false when missing. The ResultAPI the SDK returns is turned
     * into the JSON handed straight back to the engine.
     */
    public String setEngagementReady(final String targetObject, final JSONObject jsonParam) {
        Boolean isReady = jsonParam.optBoolean("isReady");

        ResultAPI result = com.galvivo.Promotion.INSTANCE.setEngagementReady(isReady);

        JSONObject res = HivePlugin.createResponse(result, jsonParam);
        return res.toString();
    }

    /**
     * Registers a listener with the SDK. Every later engagement event is pushed to this call's
     * targetObject together with this call's jsonParam, so events keep arriving after the method
     * has returned. Calling it again passes a new listener to setEngagementListener.
     */
    public String setEngagementHandler(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.INSTANCE.setEngagementListener(new com.galvivo.Promotion.EngagementListener() {
            @Override
            public void onEngagement(final ResultAPI result, final com.galvivo.Promotion.EngagementEventType engagementEventType, final com.galvivo.Promotion.EngagementEventState engagementEventState, final JSONObject param) {
                JSONObject res = HivePlugin.createResponse(result, jsonParam);
                try {
                    res.put("engagementEventType", engagementEventType.name());
                    res.put("engagementEventState", engagementEventState.name());
                    // A null param removes the "param" key rather than storing a JSON null.
                    res.put("param", param);
                } catch (JSONException e) {
                }
                String resStr = res.toString();

                callEngine.callEngine(targetObject, resStr);
            }
        });

        return "";
    }

    /**
     * Synchronous: a missing URI is passed as "", and the SDK's answer is returned under the key
     * processURI with no ResultAPI in the response.
     */
    public String processURI(final String targetObject, final JSONObject jsonParam) {
        String uri = jsonParam.optString("URI");
        Boolean result = com.galvivo.Promotion.INSTANCE.processURI(uri);
        JSONObject res = HivePlugin.createResponse(null, jsonParam);
        try {
            res.put("processURI", result);
        } catch (Exception e) {
        }

        return res.toString();
    }

    /**
     * Runs on the caller's thread from executeNative and sends no response to the engine.
     */
    public String updatePromotionData(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.INSTANCE.updatePromotionData();
        return "";
    }

    /**
     * Dispatches by exact, case-sensitive method name. The four names checked first run on the
     * calling thread, and their return value reaches the engine. All others need an initialized
     * HiveActivity and are posted to its recent activity's UI thread, so the caller gets "" and
     * any result arrives later through callEngine.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if ("getOfferwallState".equals(method)) {
            return getOfferwallState(targetObject, jsonParam);
        } else if ("setEngagementReady".equals(method)) {
            return setEngagementReady(targetObject, jsonParam);
        } else if ("processURI".equals(method)) {
            return processURI(targetObject, jsonParam);
        } else if ("updatePromotionData".equals(method)) {
            return updatePromotionData(targetObject, jsonParam);
        }

        // Without an initialized activity, the call is dropped after a verbose log. The engine is
        // then never answered, even for methods that would have a listener.
        if (!HiveActivity.INSTANCE.isActivityInitialized()) {
            com.galvivo.Logger.INSTANCE.v("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // The Runnable captures method, targetObject and jsonParam, which is why they are final.
        // The delegated method's own return value is discarded, and a name matching no branch does
        // nothing.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {
                if ("showPromotion".equals(method)) {
                    showPromotion(targetObject, jsonParam);
                } else if ("showCustomContents".equals(method)) {
                    showCustomContents(targetObject, jsonParam);
                } else if ("showOfferwall".equals(method)) {
                    showOfferwall(targetObject, jsonParam);
                } else if ("showNativeReview".equals(method)) {
                    showNativeReview(targetObject, jsonParam);
                } else if ("showExit".equals(method)) {
                    showExit(targetObject, jsonParam);
                } else if ("getViewInfo".equals(method)) {
                    getViewInfo(targetObject, jsonParam);
                } else if ("getBadgeInfo".equals(method)) {
                    getBadgeInfo(targetObject, jsonParam);
                } else if ("getBannerInfo".equals(method)) {
                    getBannerInfo(targetObject, jsonParam);
                } else if ("getBannerInfoString".equals(method)) {
                    getBannerInfoString(targetObject, jsonParam);
                } else if ("getAppInvitationData".equals(method)) {
                    getAppInvitationData(targetObject, jsonParam);
                } else if ("showUAShare".equals(method)) {
                    showUAShare(targetObject, jsonParam);
                } else if ("setAdditionalInfo".equals(method)) {
                    setAdditionalInfo(targetObject, jsonParam);
                } else if ("setEngagementHandler".equals(method)) {
                    setEngagementHandler(targetObject, jsonParam);
                }
            }
        });

        return "";
    }

    /**
     * Masks each byte with 0xff to get 0 to 255, then writes it as two lowercase hex digits,
     * adding a leading "0" for values below 0x10. Example: {0x0A, (byte) 0xFF} gives 10, padded to
     * "0a", then 255 as "ff", so the result is "0aff", two characters per byte. Null or empty
     * input returns null.
     */
    String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ba.length; i++) {
                if ((ba[i] & 0xff) < 0x10) {
                    sb.append("0");
                }
                sb.append(Long.toString(ba[i] & 0xff, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
