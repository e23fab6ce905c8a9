/*
 * Routes authentication and permission requests from the game engine to the native auth and
 * permission singletons. executeNative is the entry point. Three getters run synchronously and
 * return a JSON string, while the other calls are posted to the most recent activity's UI thread
 * and return an empty string at once. The posted methods hand the native side a listener. When
 * that listener fires, it builds a response with createResponse from the result and the original
 * parameters, adds payload fields, and sends it to targetObject through callEngine.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.Permission;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Auth {

    /**
     * Carries asynchronous replies back to the engine; each listener invocation calls it once,
     * with targetObject and the serialized response.
     */
    private ICallEngine callEngine;

    public Auth(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String initialize(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.INSTANCE.initialize(new com.galvivo.Auth.AuthInitializeListener() {
            @Override
            public void onAuthInitialize(ResultAPI result, com.galvivo.Auth.AuthInitResult authInitResult) {
                JSONObject jsonResponse = HivePlugin.createResponse(result, jsonParam);

                // A null authInitResult is replaced by a default-constructed one, so the response
                // carries an authInitResult object even when the native side supplies none.
                try { jsonResponse.put("authInitResult", (authInitResult == null ? new com.galvivo.Auth.AuthInitResult() : authInitResult).toJSON()); } catch (JSONException e) {}

                String response = jsonResponse.toString();
                callEngine.callEngine(targetObject, response);

            }
        });

        return "";
    }

    public String getLoginType(String targetObject, final JSONObject jsonParam) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);
        // name() reports the enum constant's name; if the call throws, the response goes out
        // without the getLoginType key.
        try { jsonResponse.put("getLoginType", com.galvivo.Auth.INSTANCE.getLoginType().name()); } catch (Exception e) {}

        return jsonResponse.toString();
    }

    public String login(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.LoginType loginType;
        try {
            // Upper-casing with Locale.US keeps the match independent of device locale, since
            // locales such as Turkish case the letter i differently. A missing loginType becomes
            // an empty string, which matches no constant and lands in the catch.
            loginType = com.galvivo.Auth.LoginType.valueOf(jsonParam.optString("loginType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "Unknown loginType: " + jsonParam.optString("loginType"));
            // The engine still receives one reply, built from no result, even though the native
            // login is never started.
            callEngine.callEngine(targetObject, HivePlugin.createResponse(null, jsonParam).toString());
            return "";
        }
        com.galvivo.Auth.INSTANCE.login(loginType, new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI resultAPI, com.galvivo.Auth.LoginType type, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account usedAccount) {
                JSONObject jsonResponse = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    // A null type throws here; the response then goes out without the accounts.
                    jsonResponse.put("loginType", type.name());
                    // Each account is added only when present, so a reply may lack currentAccount,
                    // usedAccount or both.
                    if (currentAccount != null) jsonResponse.put("currentAccount", currentAccount.toJSON());
                    if (usedAccount != null) jsonResponse.put("usedAccount", usedAccount.toJSON());
                } catch (Exception e) {}

                String response = jsonResponse.toString();
                callEngine.callEngine(targetObject, response);
            }
        });


        return "";
    }

    public String showLoginSelection(final String targetObject, final JSONObject jsonParam) {
        // optJSONObject gives null for a missing or non-object key, and that null is passed to
        // jsonToMap unchanged.
        JSONObject currentData = jsonParam.optJSONObject("currentData");
        JSONObject selectData = jsonParam.optJSONObject("selectData");

        Map<String, Object> currentMap = Android.INSTANCE.jsonToMap(currentData);
        Map<String, Object> selectMap = Android.INSTANCE.jsonToMap(selectData);

        com.galvivo.Auth.INSTANCE.showLoginSelection(currentMap, selectMap, new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI resultAPI, com.galvivo.Auth.LoginType type, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account usedAccount) {
                JSONObject jsonResponse = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    // Fills the same keys as login: loginType, then currentAccount and usedAccount
                    // when present.
                    jsonResponse.put("loginType", type.name());
                    if (currentAccount != null) jsonResponse.put("currentAccount", currentAccount.toJSON());
                    if (usedAccount != null) jsonResponse.put("usedAccount", usedAccount.toJSON());
                } catch (Exception e) {}

                String response = jsonResponse.toString();
                callEngine.callEngine(targetObject, response);
            }
        });


        return "";
    }

    public String bindLogin(final String targetObject, final JSONObject jsonParam) {
        // selectedVid is an empty string when the key is missing, and it goes to bindLogin
        // unchanged.
        String selectedVid = jsonParam.optString("selectedVid");

        com.galvivo.Auth.INSTANCE.bindLogin(selectedVid, new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI resultAPI, com.galvivo.Auth.LoginType type, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account usedAccount) {
                JSONObject jsonResponse = HivePlugin.createResponse(resultAPI, jsonParam);

                try {
                    jsonResponse.put("loginType", type.name());
                    if (currentAccount != null) jsonResponse.put("currentAccount", currentAccount.toJSON());
                    if (usedAccount != null) jsonResponse.put("usedAccount", usedAccount.toJSON());
                } catch (Exception e) {}

                String response = jsonResponse.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }

    public String logout(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.INSTANCE.logout(new com.galvivo.Auth.AuthLogoutListener() {
            @Override
            public void onAuthLogout(ResultAPI resultAPI) {
                // Logout replies carry only the common fields from createResponse, with no
                // payload.
                JSONObject jsonResponse = HivePlugin.createResponse(resultAPI, jsonParam);

                String response = jsonResponse.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }

    public String getAccount(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.Account account = com.galvivo.Auth.INSTANCE.getAccount();
        JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);

        // With no account, the response is returned without a getAccount key rather than with a
        // null value.
        if (account != null) {
            try { jsonResponse.put("getAccount", account.toJSON()); } catch (Exception e) {}
        }

        return jsonResponse.toString();
    }

    public String showTerms(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.INSTANCE.showTerms(new com.galvivo.Auth.AuthShowTermsListener() {
            @Override
            public void onAuthShowTerms(ResultAPI resultAPI) {
                JSONObject jsonResponse = HivePlugin.createResponse(resultAPI, jsonParam);

                String response = jsonResponse.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }

    public String showAdultConfirm(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Auth.INSTANCE.showAdultConfirm(new com.galvivo.Auth.AuthAdultConfirmListener() {
            @Override
            public void onAuthAdultConfirm(ResultAPI resultAPI) {
                JSONObject jsonResponse = HivePlugin.createResponse(resultAPI, jsonParam);

                String response = jsonResponse.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }

    public String checkMaintenance(final String targetObject, final JSONObject jsonParam) {
        // optBoolean gives false when isShow is missing; that value is boxed and passed to
        // checkMaintenance.
        Boolean isShow = jsonParam.optBoolean("isShow");
        com.galvivo.Auth.INSTANCE.checkMaintenance(isShow, new com.galvivo.Auth.AuthMaintenanceListener() {
            @Override
            public void onAuthMaintenance(ResultAPI resultAPI, com.galvivo.Auth.AuthMaintenanceInfo authMaintenanceInfo) {
                JSONObject jsonResponse = HivePlugin.createResponse(resultAPI, jsonParam);
                // The info is attached only when present; a null info yields a response with just
                // the fields from createResponse.
                if (authMaintenanceInfo != null) {
                    try { jsonResponse.put("authMaintenanceInfo", authMaintenanceInfo.toJSON()); } catch (JSONException e) {}
                }

                String response = jsonResponse.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }

    public String reset(final String targetObject, final JSONObject jsonParam) {
        // reset takes no listener, so nothing is sent back through callEngine, although
        // executeNative still runs it on the UI thread.
        com.galvivo.Auth.INSTANCE.reset();

        return "";
    }

    public String requestPermissionViewData(final String targetObject, final JSONObject jsonParam) {
        Permission.INSTANCE.requestPermissionViewData(new Permission.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI resultAPI, Permission.PermissionViewData permissionViewData) {
                JSONObject jsonResponse = HivePlugin.createResponse(resultAPI, jsonParam);
                // jsonData is attached as data only after both lists are built. Any exception
                // midway leaves the response without data, while the reply is still sent.
                JSONObject jsonData = new JSONObject();

                if (permissionViewData != null) {
                    try {
                        jsonData.put("contents", permissionViewData.getContents());

                        JSONArray jsonPermissions = new JSONArray();
                        // Each unit becomes an object with contents, nativePermissionName, the
                        // category's id and title. For example, two permission units give a
                        // permissions array of two objects.
                        for (Permission.PermissionViewUnitData unit : permissionViewData.getPermissions()) {
                            JSONObject jsonPermission = new JSONObject();
                            jsonPermission.put("contents", unit.getContents());
                            jsonPermission.put("nativePermissionName", unit.getNativePermissionName());
                            jsonPermission.put("permissionCategory", unit.getPermissionCategory().getId());
                            jsonPermission.put("title", unit.getTitle());
                            jsonPermissions.put(jsonPermission);
                        }
                        jsonData.put("permissions", jsonPermissions);

                        JSONArray jsonCommons = new JSONArray();
                        // The commons list is serialized with the same four keys as permissions.
                        for (Permission.PermissionViewUnitData unit : permissionViewData.getCommons()) {
                            JSONObject jsonCommon = new JSONObject();
                            jsonCommon.put("contents", unit.getContents());
                            jsonCommon.put("nativePermissionName", unit.getNativePermissionName());
                            jsonCommon.put("permissionCategory", unit.getPermissionCategory().getId());
                            jsonCommon.put("title", unit.getTitle());
                            jsonCommons.put(jsonCommon);
                        }
                        jsonData.put("commons", jsonCommons);

                        // Reached only when permissionViewData is non-null and every put above
                        // succeeded.
                        jsonResponse.put("data", jsonData);
                    } catch (Exception e) {}
                }

                String response = jsonResponse.toString();
                callEngine.callEngine(targetObject, response);
            }
        });

        return "";
    }

    public String setEmergencyMode(String targetObject, JSONObject jsonParam) {
        JSONObject jsonResponse = HivePlugin.createResponse(null, jsonParam);
        // The value returned by setEmergencyMode is reported under isEmergencyMode.
        try { jsonResponse.put("isEmergencyMode", com.galvivo.Auth.INSTANCE.setEmergencyMode()); } catch (Exception e) {}

        return jsonResponse.toString();
    }

    /**
     * method picks the handler. Any name not matched below results in an empty string and no
     * callback, whether or not an activity exists.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Synchronous getters answer directly; all other calls run on the UI thread.
        if ("getLoginType".equals(method)) {
            return getLoginType(targetObject, jsonParam);
        } else if ("getAccount".equals(method)) {
            return getAccount(targetObject, jsonParam);
        } else if ("setEmergencyMode".equals(method)) {
            return setEmergencyMode(targetObject, jsonParam);
        }

        // Without a recent activity there is no UI thread to post to. The call is dropped with a
        // logged error, and no callback reaches the engine.
        if (HiveActivity.INSTANCE.getRecentActivity() == null) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // runOnUiThread runs the runnable at once when already on the UI thread and otherwise
        // queues it. In the queued case, executeNative returns before the native call starts.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("initialize".equals(method)) {
                    initialize(targetObject, jsonParam);
                } else if ("login".equals(method)) {
                    login(targetObject, jsonParam);
                } else if ("showLoginSelection".equals(method)) {
                    showLoginSelection(targetObject, jsonParam);
                } else if ("bindLogin".equals(method)) {
                    bindLogin(targetObject, jsonParam);
                } else if ("logout".equals(method)) {
                    logout(targetObject, jsonParam);
                } else if ("showTerms".equals(method)) {
                    showTerms(targetObject, jsonParam);
                } else if ("showAdultConfirm".equals(method)) {
                    showAdultConfirm(targetObject, jsonParam);
                } else if ("checkMaintenance".equals(method)) {
                    checkMaintenance(targetObject, jsonParam);
                } else if ("reset".equals(method)) {
                    reset(targetObject, jsonParam);
                } else if ("requestPermissionViewData".equals(method)) {
                    requestPermissionViewData(targetObject, jsonParam);
                }
            }
        });

        // Asynchronous results arrive only through callEngine, so this return value carries
        // nothing.
        return "";
    }
}
