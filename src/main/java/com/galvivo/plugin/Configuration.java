/*
 * Exposes the SDK configuration singleton, com.galvivo.Configuration.INSTANCE, to JSON callers.
 * HivePlugin.executeNative sends here, by reflection, each message whose class is "Configuration",
 * passing the message's targetObject and the whole parsed message. Getters build a reply with
 * HivePlugin.createResponse, which echoes class, method and handler, then add the value under a
 * key equal to the method name. Most setters read their argument from the key named after the
 * method, write it to the singleton and return an empty string instead of a reply object. The
 * singleton is the only state these methods read or write.
 */
package com.galvivo.plugin;

import com.prilerex.hivecore.Configuration.HIVELanguage;
import com.prilerex.hivecore.Configuration.ZoneType;
import com.galvivo.Configuration.HIVEPermissionType;
import com.galvivo.Permission.PermissionViewData;
import com.galvivo.Permission.PermissionViewUnitData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between JSON messages and com.galvivo.Configuration.INSTANCE. Each public method has the
 * signature (String, JSONObject) and returns a String, because HivePlugin.invokeMethod finds it by
 * name alone and passes those two arguments.
 */
public class Configuration {

    private ICallEngine callEngine;
    
    /**
     * HivePlugin creates one instance of this class in its constructor and passes itself as the
     * engine.
     */
    public Configuration(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Copies a fixed set of entries from the SDK's configuration map into one object stored under
     * the key "getConfiguration". A key absent from the map yields null, and org.json's put drops
     * a null value, so that field is missing from the reply rather than present as null.
     */
    public String getConfiguration(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            JSONObject jsonObject = new JSONObject();
            Map<String, Object> conf = com.galvivo.Configuration.INSTANCE.getConfiguration();
            
            jsonObject.put("hiveSDKVersion", com.galvivo.Configuration.INSTANCE.getHiveSDKVersion());
            jsonObject.put("appId", conf.get("appId"));
            jsonObject.put("serverId", conf.get("serverId"));
            jsonObject.put("zone", conf.get("zone"));
            jsonObject.put("useLog", conf.get("useLog"));
            jsonObject.put("useAgeGateU13", conf.get("useAgeGateU13"));
            jsonObject.put("gameLanguage", conf.get("gameLanguage"));
            jsonObject.put("permissions", conf.get("permissions"));
            jsonObject.put("company", conf.get("company"));
            jsonObject.put("channel", conf.get("channel"));
            jsonObject.put("market", conf.get("market"));
            jsonObject.put("httpConnectTimeout", conf.get("httpConnectTimeout"));
            jsonObject.put("httpReadTimeout", conf.get("httpReadTimeout"));
            jsonObject.put("maxGameLogSize", conf.get("maxGameLogSize"));
            jsonObject.put("trackers", conf.get("trackers"));
            jsonObject.put("systemUI", conf.get("systemUI"));
            jsonResponse.put("getConfiguration", jsonObject);
        
        } catch (Exception e) {}
        // If the SDK call or a put throws, the exception is swallowed and the reply holds only the
        // echoed class, method and handler; the caller still gets a string.
        return jsonResponse.toString();
    }
    
    public String getHiveSDKVersion(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getHiveSDKVersion", com.galvivo.Configuration.INSTANCE.getHiveSDKVersion());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String getReferenceSDKVersion(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getReferenceSDKVersion", com.galvivo.Configuration.INSTANCE.getReferenceSDKVersion());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }
    
    public String getAppId(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getAppId", com.galvivo.Configuration.INSTANCE.getAppId());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }
    
    public String setAppId(String targetObject, JSONObject json) {
        // optString gives an empty string when setAppId is missing, so such a message sets the app
        // id to an empty string.
        String appId = json.optString("setAppId");
        com.galvivo.Configuration.INSTANCE.setAppId(appId);
        return "";
    }

    public String getZone(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            // name() gives the enum constant's exact name. If getZone returns null, the
            // NullPointerException is swallowed and getZone is absent from the reply.
            jsonResponse.put("getZone", com.galvivo.Configuration.INSTANCE.getZone().name());
        } catch (Exception e) {}
        return jsonResponse.toString(); 
    }

    public String setZone(String targetObject, JSONObject json) {
        String setZone = json.optString("setZone");
        ZoneType zoneType = ZoneType.valueOf(setZone.toUpperCase(Locale.US));
        com.galvivo.Configuration.INSTANCE.setZone(zoneType);
        return "";
    }

    public String getServerId(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getServerId", com.galvivo.Configuration.INSTANCE.getServerId());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setServerId(String targetObject, JSONObject json) {
        String serverId = json.optString("setServerId");
        com.galvivo.Configuration.INSTANCE.setServerId(serverId); 
        return "";
    }

    public String setGameLanguage(String targetObject, JSONObject json) {
        String setGameLanguage = json.optString("setGameLanguage");
        // A plain JSONObject is used here instead of createResponse, so this reply has no class,
        // method or handler, only the language that was applied. If the SDK call throws, the reply
        // is an empty object.
        JSONObject jsonResponse = new JSONObject();
        try {
            com.galvivo.Configuration.INSTANCE.setGameLanguage(setGameLanguage);
            jsonResponse.put("setGameLanguage", setGameLanguage);
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String getUseLog(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getUseLog", com.galvivo.Configuration.INSTANCE.getUseLog());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setUseLog(String targetObject, JSONObject json) {
        // optBoolean returns false when the key is missing or cannot be read as a boolean, so an
        // absent flag passes false to the SDK; setAgeGateU13 below behaves the same way.
        Boolean useLog = json.optBoolean("setUseLog");
        com.galvivo.Configuration.INSTANCE.setUseLog(useLog);
        return "";
    }

    public String getAgeGateU13(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getAgeGateU13", com.galvivo.Configuration.INSTANCE.getAgeGateU13());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setAgeGateU13(String targetObject, JSONObject json) {
        Boolean ageGateU13 = json.optBoolean("setAgeGateU13");
        com.galvivo.Configuration.INSTANCE.setAgeGateU13(ageGateU13);
        return "";
    }

    public String getPermissions(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            Map<HIVEPermissionType, Object> permissions = com.galvivo.Configuration.INSTANCE.getPermissions();
            JSONObject jsonObject = new JSONObject();
            // Each value is cast to Boolean. A non-Boolean value throws ClassCastException, which
            // is swallowed and leaves getPermissions out of the reply entirely. Keys are written
            // with toString, while setPermissions looks them up with valueOf, which matches
            // constant names. So a round trip works where toString returns the name.
            for (HIVEPermissionType key : permissions.keySet()) {
                Boolean permit = (Boolean)permissions.get(key);
                jsonObject.put(key.toString(), permit);
            }
            jsonResponse.put("getPermissions", jsonObject);    
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setPermissions(String targetObject, JSONObject json) {
        Map<HIVEPermissionType, Object> setPermissions = new HashMap<HIVEPermissionType, Object>();
        try {
            // The permissions arrive as a JSON string inside the message, not as a nested object,
            // so they are parsed a second time. If the key is missing or the text is not valid
            // JSON, the JSONException is caught and an empty map is passed on. If a later
            // getBoolean fails, the entries added before it stay in the map.
            JSONObject jsonObject = new JSONObject(json.getString("setPermissions"));
            for(Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
                String key = iterator.next().toString();
                // valueOf throws IllegalArgumentException for a name that is not a constant. That
                // is not a JSONException, so it leaves the method before setPermissions is reached
                // and nothing is written.
                HIVEPermissionType permissionType = HIVEPermissionType.valueOf(key);
                setPermissions.put(permissionType, jsonObject.getBoolean(key));
            }
        } catch (JSONException e) {}
        com.galvivo.Configuration.INSTANCE.setPermissions(setPermissions);
        return "";
    }

    public String getCompany(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getCompany", com.galvivo.Configuration.INSTANCE.getCompany());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setCompany(String targetObject, JSONObject json) {
        String company = json.optString("setCompany");
        com.galvivo.Configuration.INSTANCE.setCompany(company);
        return "";
    }

    public String getHttpConnectTimeout(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getHttpConnectTimeout", com.galvivo.Configuration.INSTANCE.getHttpConnectTimeout());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setHttpConnectTimeout(String targetObject, JSONObject json) {
        // optInt gives 0 when the key is missing or not numeric, and that 0 is passed on
        // unchanged. The same holds for every other int setter below.
        int connectTimeout = json.optInt("setHttpConnectTimeout");
        com.galvivo.Configuration.INSTANCE.setHttpConnectTimeout(connectTimeout);
        return "";
    }

    public String getHttpReadTimeout(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getHttpReadTimeout", com.galvivo.Configuration.INSTANCE.getHttpReadTimeout());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setHttpReadTimeout(String targetObject, JSONObject json) {
        int readTimeout = json.optInt("setHttpReadTimeout");
        com.galvivo.Configuration.INSTANCE.setHttpReadTimeout(readTimeout);
        return "";
    }

    public String getMaxGameLogSize(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
        jsonResponse.put("getMaxGameLogSize", com.galvivo.Configuration.INSTANCE.getMaxGameLogSize());
    } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setMaxGameLogSize(String targetObject, JSONObject json) {
        int size = json.optInt("setMaxGameLogSize");
        com.galvivo.Configuration.INSTANCE.setMaxGameLogSize(size);
        return "";
    }

    public String getHiveCountry(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getHiveCountry", com.galvivo.Configuration.INSTANCE.getHiveCountry());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String getHiveTimeZone(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getHiveTimeZone", com.galvivo.Configuration.INSTANCE.getHiveTimeZone());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String getQQAppId(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            // The method name and reply key spell QQAppId, while the SDK getter is getQqAppId;
            // callers must use the former.
            jsonResponse.put("getQQAppId", com.galvivo.Configuration.INSTANCE.getQqAppId());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String getSystemUI(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getSystemUI", com.galvivo.Configuration.INSTANCE.getSystemUI());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setSystemUI(String targetObject, JSONObject json) {
        int systemUi = json.optInt("setSystemUI");
        com.galvivo.Configuration.INSTANCE.setSystemUI(systemUi);
        return "";
    }

    public String getAnalyticsSendLimit(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getAnalyticsSendLimit", com.galvivo.Configuration.INSTANCE.getAnalyticsSendLimit());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setAnalyticsSendLimit(String targetObject, JSONObject json) {
        int analyticsSendLimit = json.optInt("setAnalyticsSendLimit");
        com.galvivo.Configuration.INSTANCE.setAnalyticsSendLimit(analyticsSendLimit);
        return "";
    }

    public String getAnalyticsQueueLimit(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getAnalyticsQueueLimit", com.galvivo.Configuration.INSTANCE.getAnalyticsQueueLimit());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setAnalyticsQueueLimit(String targetObject, JSONObject json) {
        int analyticsQueueLimit = json.optInt("setAnalyticsQueueLimit");
        com.galvivo.Configuration.INSTANCE.setAnalyticsQueueLimit(analyticsQueueLimit);
        return "";
    }

    public String getAnalyticsSendCycleSeconds(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getAnalyticsSendCycleSeconds", com.galvivo.Configuration.INSTANCE.getAnalyticsSendCycleSeconds());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setAnalyticsSendCycleSeconds(String targetObject, JSONObject json) {
        // optDouble with an explicit default of 0 is narrowed to float. For example, 2.5 becomes
        // 2.5f, and a missing or non-numeric value sends 0.
        float analyticsSendCycleSeconds = (float) json.optDouble("setAnalyticsSendCycleSeconds", 0);
        com.galvivo.Configuration.INSTANCE.setAnalyticsSendCycleSeconds(analyticsSendCycleSeconds);
        return "";
    }
    
    public String setHivePermissionViewOn(String targetObject, JSONObject json) {
        // This setter reads the key isOn, not a key named after the method; a missing key means
        // false.
        boolean isOn = json.optBoolean("isOn");
        com.galvivo.Configuration.INSTANCE.setHivePermissionViewOn(isOn);
        return "";
    }

    public String getPermissionViewData(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        // The fallback "failed" matches no language value, so a message without a language ends at
        // the LanguageEN default.
        String language = json.optString("language", "failed");
        HIVELanguage hiveLang = HIVELanguage.LanguageEN;
        // The loop picks the constant whose getValue equals the code. The "id" check runs on any
        // constant that does not match, so "id" maps to LanguageIN at the first constant, unless
        // that constant's own value is "id". Any other unmatched code keeps LanguageEN.
        for (HIVELanguage hlang : HIVELanguage.values()) {
            if (hlang.getValue().equals(language)) {
                hiveLang = hlang;
                break;
            } else if (language.equals("id")) {
                hiveLang = HIVELanguage.LanguageIN;
                break;
            }
        }
        PermissionViewData permissionViewData = com.galvivo.Configuration.INSTANCE.getPermissionViewData(hiveLang);
        JSONObject jsonObject = new JSONObject();
        // When the SDK returns null for the language, the reply has no data key, only the echoed
        // fields.
        if (permissionViewData != null) {
            try {
                // Permissions and commons are serialized the same way: each unit becomes contents,
                // nativePermissionName, the category's id and title. data is attached only at the
                // end, so an exception partway through drops the whole object.
                jsonObject.put("contents", permissionViewData.getContents());
                JSONArray permissions = new JSONArray();
                for (PermissionViewUnitData unit : permissionViewData.getPermissions()) {
                    JSONObject headerObj = new JSONObject();
                    headerObj.put("contents", unit.getContents());
                    headerObj.put("nativePermissionName", unit.getNativePermissionName());
                    headerObj.put("permissionCategory", unit.getPermissionCategory().getId());
                    headerObj.put("title", unit.getTitle());
                    permissions.put(headerObj);
                }
                jsonObject.put("permissions", permissions);
                JSONArray commons = new JSONArray();
                for (PermissionViewUnitData unit : permissionViewData.getCommons()) {
                    JSONObject headerObj = new JSONObject();
                    headerObj.put("contents", unit.getContents());
                    headerObj.put("nativePermissionName", unit.getNativePermissionName());
                    headerObj.put("permissionCategory", unit.getPermissionCategory().getId());
                    headerObj.put("title", unit.getTitle());
                    commons.put(headerObj);
                }
                jsonObject.put("commons", commons);
                jsonResponse.put("data", jsonObject);
            } catch (Exception e) {}
        }
        return jsonResponse.toString();
    }

    public String getHiveCertificationKey(String targetObject, JSONObject json) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, json);
        try {
            jsonResponse.put("getHiveCertificationKey", com.galvivo.Configuration.INSTANCE.getHiveCertificationKey());
        } catch (Exception e) {}
        return jsonResponse.toString();
    }

    public String setHiveCertificationKey(String targetObject, JSONObject json) {
        // Reads the key appKey rather than setHiveCertificationKey; a missing key gives an empty
        // string.
        String appKey = json.optString("appKey");
        com.galvivo.Configuration.INSTANCE.setHiveCertificationKey(appKey);
        return "";
    }
}
