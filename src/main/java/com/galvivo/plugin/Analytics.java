/*
 * Bridges engine calls to the native analytics singleton. Each method reads its arguments from the
 * JSON parameter object and calls the matching singleton method. Methods with a value to report
 * return a JSON string built by createResponse with that value under a key named after the method;
 * the others return an empty string. All calls finish before returning.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

public class Analytics {

    private ICallEngine callEngine;

    public Analytics(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String sendAnalyticsLog(String targetObject, JSONObject jsonParam) {
        // optJSONObject gives null when logData is missing or not an object, and that null is
        // handed on as is.
        JSONObject logData = jsonParam.optJSONObject("logData");
        boolean sendAnalyticsLog = com.galvivo.Analytics.INSTANCE.sendAnalyticsLog(logData);
        JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);
        // If put throws, the exception is swallowed and the caller gets the response without the
        // sendAnalyticsLog key.
        try { jsonResponse.put("sendAnalyticsLog", sendAnalyticsLog); } catch (Exception e) {}

        return jsonResponse.toString();
    }

    public String setEnableTracker(String targetObject, JSONObject jsonParam) {
        com.galvivo.Analytics.TrackingType trackingType = com.galvivo.Analytics.TrackingType.valueOf(jsonParam.optString("trackingType"));
        // optBoolean yields false when isEnable is missing or not a boolean, so an absent flag
        // turns the tracker off.
        Boolean isEnable = jsonParam.optBoolean("isEnable");
        com.galvivo.Analytics.INSTANCE.setEnableTracker(trackingType, isEnable);

        return "";
    }

    public String sendEvent(String targetObject, JSONObject jsonParam) {
        String eventName  = jsonParam.optString("eventName");
        com.galvivo.Analytics.INSTANCE.sendEvent(eventName);

        return "";
    }

    public String getRemainAnalyticsLogCount(String targetObject, JSONObject jsonParam) {
        int remainCount = com.galvivo.Analytics.INSTANCE.getRemainAnalyticsLogCount();
        JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);
        try { jsonResponse.put("getRemainAnalyticsLogCount", remainCount); } catch (Exception e) {}

        return jsonResponse.toString();
    }

    public String sendUserEntryFunnelsLogs(String targetObject, JSONObject jsonParam) {
        // optString gives an empty string for a missing key, so absent funnel values are passed on
        // as empty strings rather than null.
        String funnelTrack = jsonParam.optString("funnelTrack");
        String optionTag = jsonParam.optString("optionTag");
        com.galvivo.Analytics.INSTANCE.sendUserEntryFunnelsLogs(funnelTrack, optionTag);

        return "";
    }

}
