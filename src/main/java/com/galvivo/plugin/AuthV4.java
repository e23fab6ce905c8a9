/*
 * Bridges string-named calls that carry JSON parameters to the com.galvivo AuthV4 SDK, its Helper
 * and its Permission view data. executeNative picks the method by name. A few getters return a
 * JSON string at once. Every other call is posted to the UI thread of the most recent activity and
 * returns "" straight away. When the SDK listener fires, the callback builds a response with
 * HivePlugin.createResponse from the result and the original parameters, adds fields through the
 * private converters, and hands the string to ICallEngine.callEngine with the caller's
 * targetObject. Exceptions raised while filling a response are swallowed, so the message is still
 * sent with whatever fields were added before the failure.
 */
package com.galvivo.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.galvivo.AuthV4.AuthV4MaintenanceActionType;
import com.galvivo.AuthV4.AuthV4MaintenanceInfo;
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener;
import com.galvivo.AuthV4.AuthV4ResolveConflictListener;
import com.galvivo.AuthV4.PlayerInfo;
import com.galvivo.AuthV4.ProfileInfo;
import com.galvivo.AuthV4.ProviderInfo;
import com.galvivo.AuthV4.ProviderType;
import com.galvivo.HiveActivity;
import com.galvivo.Permission;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthV4 {
    /**
     * Public entry to the Helper wrappers. The outer executeNative never routes to Helper methods,
     * so callers reach them through this field and Helper.executeNative.
     */
    public Helper helper;

    /**
     * Every outer callback uses this engine to push its finished JSON string to the caller's
     * target object.
     */
    private ICallEngine callEngine;

    /**
     * Helper keeps its own reference to the same engine, so building it before this.callEngine is
     * assigned does not matter.
     */
    public AuthV4(ICallEngine callEngine) {
        helper = new Helper(callEngine);

        this.callEngine = callEngine;
    }

    public String setup(final String targetObject, final JSONObject jsonParam) {
        // The listener may run after setup has returned. It captures targetObject and jsonParam,
        // so the reply is routed to the object that asked and is built from its parameters.
        com.galvivo.AuthV4.INSTANCE.setup(new com.galvivo.AuthV4.AuthV4SetupListener() {
            @Override
            public void onAuthV4Setup(ResultAPI resultApi,
                                      boolean isAutoSignIn, String did,
                                      ArrayList<com.galvivo.AuthV4.ProviderType> idpList) {
                // Every response in this class starts from createResponse with the caller's
                // original jsonParam, and result-specific fields are then added on top.
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                // If idpList is null, the loop throws NullPointerException and the catch swallows
                // it. isAutoSignIn and did are already set, but providerTypeList is left out.
                try {
                    rtnObj.put("isAutoSignIn", isAutoSignIn);
                    rtnObj.put("did", did);

                    JSONArray providerTypeList = new JSONArray();

                    // The ProviderType constants are put here as they are, unlike
                    // providerInfoToJson, which writes integer codes from getProviderTypeInt.
                    for (com.galvivo.AuthV4.ProviderType providerType : idpList) {
                        providerTypeList.put(providerType);
                    }

                    rtnObj.put("providerTypeList", providerTypeList);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                // Delivery is the only way the caller learns the result of an asynchronous call,
                // because the method itself only returns "".
                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        // This "" is the immediate reply. The real result arrives later through callEngine.
        return "";
    }

    public String signIn(final String targetObject, final JSONObject jsonParam) {
        // optString yields "" when providerType is absent, so a missing key takes the first early
        // return and no SDK call or callback happens.
        String providerTypeStr = jsonParam.optString("providerType");
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        // Locale.US keeps upper-casing independent of the device language. For example, "google"
        // becomes "GOOGLE" even on a Turkish-locale device, where the default locale would change
        // the dotted i.
        providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }
        // A name with no matching ProviderType constant is dropped like a missing one.
        ProviderType providerType;
        try {
            // valueOf needs the exact constant name. "GOOGLE" gives ProviderType.GOOGLE, while an
            // unknown name such as "FOO" throws IllegalArgumentException and is dropped without a
            // callback.
            providerType = ProviderType.valueOf(providerTypeStr);
        } catch (IllegalArgumentException e) {
            return "";
        }

        // The sign-in result arrives through this listener, and the response carries the returned
        // player under "playerInfo".
        com.galvivo.AuthV4.INSTANCE.signIn(providerType, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                // playerInfoToJson turns a null player into an empty JSON object instead of
                // throwing, so a failed sign-in still produces a response.
                JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                try {
                    rtnObj.put("playerInfo", playerInfoObj);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String signOut(final String targetObject, final JSONObject jsonParam) {
        // Sign-out reports only the result fields built by createResponse. No player data is
        // attached.
        com.galvivo.AuthV4.INSTANCE.signOut(new com.galvivo.AuthV4.AuthV4SignOutListener() {
            @Override
            public void onAuthV4SignOut(ResultAPI resultApi) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);
                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String connect(final String targetObject, final JSONObject jsonParam) {
        // Provider parsing is the same as in signIn. An absent or unknown providerType returns ""
        // and never calls the SDK.
        String providerTypeStr = jsonParam.optString("providerType");
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }
        ProviderType providerType;
        try {
            providerType = ProviderType.valueOf(providerTypeStr);
        } catch (IllegalArgumentException e) {
            return "";
        }

        // connect uses its own listener type, but it carries a PlayerInfo just like the sign-in
        // listener.
        com.galvivo.AuthV4.INSTANCE.connect(providerType, new com.galvivo.AuthV4.AuthV4ConnectListener() {
            @Override
            public void onAuthV4Connect(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                try {
                    // Unlike the sign-in style methods, the player from connect is reported under
                    // "conflictPlayer" rather than "playerInfo", so readers of this response must
                    // use that key.
                    rtnObj.put("conflictPlayer", playerInfoObj);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String disconnect(final String targetObject, final JSONObject jsonParam) {
        // Same provider parsing as connect. An unmatched name sends no callback.
        String providerTypeStr = jsonParam.optString("providerType");
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }
        ProviderType providerType;
        try {
            providerType = ProviderType.valueOf(providerTypeStr);
        } catch (IllegalArgumentException e) {
            return "";
        }

        com.galvivo.AuthV4.INSTANCE.disconnect(providerType, new com.galvivo.AuthV4.AuthV4DisconnectListener() {
            @Override
            public void onAuthV4Disconnect(ResultAPI resultApi) {
                // Disconnect reports only the result fields, with no player data.
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);
                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String selectConflict(final String targetObject, final JSONObject jsonParam) {
        // optLong returns 0 when selectedPlayerId is missing or not numeric, and that 0 is passed
        // on to the SDK as is.
        long selectedPlayerId = jsonParam.optLong("selectedPlayerId");

        com.galvivo.AuthV4.INSTANCE.selectConflict(selectedPlayerId, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                // The chosen player comes back through the sign-in listener type and is reported
                // under "playerInfo", as in signIn.
                JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                try {
                    rtnObj.put("playerInfo", playerInfoObj);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String isAutoSignIn(final String targetObject, final JSONObject jsonParam) {
        // One of the synchronous getters. The SDK answers at once, so no listener or UI-thread hop
        // is needed.
        boolean isAutoSignIn = com.galvivo.AuthV4.INSTANCE.isAutoSignIn();

        // There is no ResultAPI here because no asynchronous operation took place. The caller's
        // jsonParam is still passed so the response has the same base as the callback replies.
        JSONObject rtnObj = HivePlugin.createResponse(null, jsonParam);

        try {
            rtnObj.put("isAutoSignIn", isAutoSignIn);
        } catch (Exception e) {
        }

        // Synchronous getters return the full JSON string directly and never call callEngine.
        return rtnObj.toString();
    }

    public String getAgeGateU13(final String targetObject, final JSONObject jsonParam) {
        // Reads the age-gate flag from the SDK at once and reports it under "ageGateU13".
        boolean ageGateU13 = com.galvivo.AuthV4.INSTANCE.getAgeGateU13();

        JSONObject rtnObj = HivePlugin.createResponse(null, jsonParam);

        try {
            rtnObj.put("ageGateU13", ageGateU13);
        } catch (Exception e) {
        }

        return rtnObj.toString();
    }

    public String getPlayerInfo(final String targetObject, final JSONObject jsonParam) {
        // The current player is read synchronously. A null player becomes an empty object through
        // playerInfoToJson.
        PlayerInfo playerInfo = com.galvivo.AuthV4.INSTANCE.getPlayerInfo();

        JSONObject rtnObj = HivePlugin.createResponse(null, jsonParam);

        JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

        try {
            // The key here is "getPlayerInfo", not the "playerInfo" used by the asynchronous
            // sign-in callbacks.
            rtnObj.put("getPlayerInfo", playerInfoObj);
        } catch (Exception e) {
        }

        return rtnObj.toString();
    }

    public String getProfile(final String targetObject, final JSONObject jsonParam) {
        // Player ids arrive as a JSON array, and Android.jsonToList turns it into a list before
        // each element is parsed.
        JSONArray playerIdList = jsonParam.optJSONArray("playerIdList");
        List<Object> playerIdList2 = Android.INSTANCE.jsonToList(playerIdList);

        ArrayList<Long> playerIds = new ArrayList<Long>();

        // The double cast is unchecked, so each element must actually be a String at run time, or
        // the loop throws ClassCastException when that element is read.
        for (String idString2 : (List<String>) (Object) playerIdList2) {
            // Each id is parsed as a decimal string. For example, "1001" becomes 1001L. A
            // non-numeric entry throws NumberFormatException out of this method before the SDK is
            // called.
            long id = Long.parseLong(idString2);

            playerIds.add(id);
        }

        // The profiles come back asynchronously as a list, and each entry is converted by
        // profileInfoToJson.
        com.galvivo.AuthV4.INSTANCE.getProfile(playerIds, new com.galvivo.AuthV4.AuthV4GetProfileListener() {
            @Override
            public void onAuthV4GetProfile(ResultAPI resultApi,
                                           ArrayList<com.galvivo.AuthV4.ProfileInfo> profileInfoList) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                JSONArray tmpList = new JSONArray();

                try {
                    // If profileInfoList is null, the loop throws, the catch swallows it, and the
                    // response goes out without "profileInfoList".
                    for (com.galvivo.AuthV4.ProfileInfo profileInfo : profileInfoList) {
                        JSONObject tmpObj = AuthV4.this.profileInfoToJson(profileInfo);
                        tmpList.put(tmpObj);
                    }

                    rtnObj.put("profileInfoList", tmpList);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String showSignIn(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.AuthV4.INSTANCE.showSignIn(new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                try {
                    rtnObj.put("playerInfo", playerInfoObj);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String showConflictSelection(final String targetObject, final JSONObject jsonParam) {
        // Both player payloads are optional and are read as nested JSON objects from the
        // parameters.
        JSONObject currentObj = jsonParam.optJSONObject("currentPlayerData");
        JSONObject externalObj = jsonParam.optJSONObject("conflictPlayerData");

        Map<String, Object> currentObj2 = null;
        // An absent or empty object is passed to the SDK as a null map rather than an empty map.
        if (currentObj == null || currentObj.length() == 0) {
        } else {
            currentObj2 = Android.INSTANCE.jsonToMap(currentObj);
        }
        Map<String, Object> externalObj2 = null;
        if (externalObj == null || externalObj.length() == 0) {
        } else {
            externalObj2 = Android.INSTANCE.jsonToMap(externalObj);
        }

        // The player chosen in the selection UI is reported through the sign-in listener under
        // "playerInfo".
        com.galvivo.AuthV4.INSTANCE.showConflictSelection(currentObj2, externalObj2, new com.galvivo.AuthV4.AuthV4SignInListener() {
            @Override
            public void onAuthV4SignIn(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                try {
                    rtnObj.put("playerInfo", playerInfoObj);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String showProfile(final String targetObject, final JSONObject jsonParam) {
        // optLong returns 0 when playerId is absent, and that 0 is forwarded to the SDK.
        long playerId = jsonParam.optLong("playerId");

        com.galvivo.AuthV4.INSTANCE.showProfile(playerId, new com.galvivo.AuthV4.AuthV4ShowProfileListener() {
            @Override
            public void onAuthV4ShowProfile(ResultAPI resultApi) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);
                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String showCafe(final String targetObject, final JSONObject jsonParam) {
        // Opens the SDK's cafe view. The callback carries only the result fields.
        com.galvivo.AuthV4.INSTANCE.showCafe(new com.galvivo.AuthV4.AuthV4ShowCafeListener() {
            @Override
            public void onAuthV4ShowCafe(ResultAPI resultApi) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);
                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String showInquiry(final String targetObject, final JSONObject jsonParam) {
        // Opens the inquiry view. As with showCafe, the response has no extra fields.
        com.galvivo.AuthV4.INSTANCE.showInquiry(new com.galvivo.AuthV4.AuthV4ShowInquiryListener() {
            @Override
            public void onAuthV4ShowInquiry(ResultAPI resultApi) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);
                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String showChatbotInquiry(final String targetObject, final JSONObject jsonParam) {
        // optString gives "" when additionalInfo is absent, so the SDK always receives a non-null
        // string here.
        String additionalInfo = jsonParam.optString("additionalInfo");

        com.galvivo.AuthV4.INSTANCE.showChatbotInquiry(additionalInfo, new com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener() {
            @Override
            public void onAuthV4ShowChatbotInquiry(ResultAPI resultApi) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);
                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String showTerms(final String targetObject, final JSONObject jsonParam) {
        // Opens the terms view and reports only the result when it closes.
        com.galvivo.AuthV4.INSTANCE.showTerms(new com.galvivo.AuthV4.AuthV4ShowTermsListener() {
            @Override
            public void onAuthV4ShowTerms(ResultAPI resultApi) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);
                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String showAdultConfirm(final String targetObject, final JSONObject jsonParam) {
        // Runs the adult-confirmation flow. Only the result is sent back.
        com.galvivo.AuthV4.INSTANCE.showAdultConfirm(new com.galvivo.AuthV4.AuthV4AdultConfirmListener() {
            @Override
            public void onAuthV4AdultConfirm(ResultAPI resultApi) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);
                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String checkProvider(final String targetObject, final JSONObject jsonParam) {
        // Same provider parsing as signIn. Unknown or missing provider names return "" with no
        // callback.
        String providerTypeStr = jsonParam.optString("providerType");
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }
        ProviderType providerType;
        try {
            providerType = ProviderType.valueOf(providerTypeStr);
        } catch (IllegalArgumentException e) {
            return "";
        }

        com.galvivo.AuthV4.INSTANCE.checkProvider(providerType, new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
            @Override
            public void onDeviceProviderInfo(ResultAPI resultApi, com.galvivo.AuthV4.ProviderInfo providerInfo) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                // providerInfoToJson writes the provider as an integer code, for example GOOGLE as
                // 3, not as its name.
                JSONObject providerInfoObj = AuthV4.this.providerInfoToJson(providerInfo);

                try {
                    rtnObj.put("providerInfo", providerInfoObj);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String checkMaintenance(final String targetObject, final JSONObject jsonParam) {
        // optBoolean returns false when isShow is missing. The value is boxed into a Boolean
        // before it is passed on.
        Boolean isShow = jsonParam.optBoolean("isShow");

        com.galvivo.AuthV4.INSTANCE.checkMaintenance(isShow, new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
            @Override
            public void onAuthV4Maintenance(ResultAPI resultApi,
                                            ArrayList<AuthV4MaintenanceInfo> maintenanceInfoList) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                try {
                    JSONArray maintenanceInfoArray = new JSONArray();

                    // A null maintenanceInfoList makes this loop throw inside the try, so
                    // "AuthV4MaintenanceInfoList" is left out of the response rather than being
                    // sent as an empty array.
                    for (AuthV4MaintenanceInfo maintenanceInfo : maintenanceInfoList) {
                        JSONObject maintenanceInfoObj = AuthV4.this.maintenanceInfoToJson(maintenanceInfo);
                        maintenanceInfoArray.put(maintenanceInfoObj);
                    }

                    rtnObj.put("AuthV4MaintenanceInfoList", maintenanceInfoArray);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String checkBlacklist(final String targetObject, final JSONObject jsonParam) {
        // Same parameter and listener type as checkMaintenance, so both responses share one shape.
        boolean isShow = jsonParam.optBoolean("isShow");

        com.galvivo.AuthV4.INSTANCE.checkBlacklist(isShow, new com.galvivo.AuthV4.AuthV4MaintenanceListener() {
            @Override
            public void onAuthV4Maintenance(ResultAPI resultApi,
                                            ArrayList<AuthV4MaintenanceInfo> maintenanceInfoList) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                try {
                    JSONArray maintenanceInfoArray = new JSONArray();
                    // Guarding null here means the response always carries the list key. An absent
                    // list becomes an empty array.
                    if (null != maintenanceInfoList) {
                        for (AuthV4MaintenanceInfo maintenanceInfo : maintenanceInfoList) {
                            JSONObject maintenanceInfoObj = AuthV4.this.maintenanceInfoToJson(maintenanceInfo);
                            maintenanceInfoArray.put(maintenanceInfoObj);
                        }
                    }

                    // The key name is shared with checkMaintenance, so one parser on the caller
                    // side can read either response.
                    rtnObj.put("AuthV4MaintenanceInfoList", maintenanceInfoArray);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String setProviderChangedListener(final String targetObject, final JSONObject jsonParam) {
        // The listener is registered and not invoked here. Each time the SDK calls it, a message
        // goes to the targetObject and jsonParam captured at registration.
        com.galvivo.AuthV4.INSTANCE.setProviderChangedListener(new com.galvivo.AuthV4.AuthV4CheckProviderListener() {
            @Override
            public void onDeviceProviderInfo(ResultAPI resultApi,
                                             ProviderInfo providerInfo) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                try {
                    // The provider info is converted inline, with the same integer provider code
                    // used by checkProvider.
                    rtnObj.put("providerInfo", AuthV4.this.providerInfoToJson(providerInfo));
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String reset(final String targetObject, final JSONObject jsonParam) {
        // The reset call is synchronous but is still dispatched on the UI thread through
        // executeNative. No message is sent back to the engine.
        com.galvivo.AuthV4.INSTANCE.reset();

        return "";
    }

    public String getProviderFriendsList(final String targetObject, final JSONObject jsonParam) {
        // Provider parsing is the same as in the other provider-based calls. An unknown name
        // returns "" and sends nothing.
        String providerTypeStr = jsonParam.optString("providerType");
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
        if ("".equals(providerTypeStr) || providerTypeStr == null) {
            return "";
        }

        ProviderType providerType;
        try {
            providerType = ProviderType.valueOf(providerTypeStr);
        } catch (IllegalArgumentException e) {
            return "";
        }

        com.galvivo.AuthV4.INSTANCE.getProviderFriendsList(providerType, new AuthV4ProviderFriendsListener() {
            @Override
            public void onGetProviderFriendsList(ResultAPI resultApi,
                                                 ProviderType providerType2,
                                                 Map<String, Long> providerUserIdList) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                JSONObject providerUserIdObj = new JSONObject();

                try {
                    // This reply names the provider with its constant name, for example
                    // "FACEBOOK", not with the integer code used by providerInfoToJson. A null
                    // providerType2 throws here and leaves out both keys.
                    rtnObj.put("providerType", providerType2.name());

                    // Each entry is copied into a JSON object that maps a string key to its Long
                    // value. A null map throws inside the try and leaves "providerUserIdList" out.
                    for (String key : providerUserIdList.keySet()) {
                        providerUserIdObj.put(key, providerUserIdList.get(key));
                    }
                    rtnObj.put("providerUserIdList", providerUserIdObj);
                } catch (Exception e) {
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String resolveConflict(final String targetObject, final JSONObject jsonParam) {
        // Only the result is reported. No player data comes with this listener.
        com.galvivo.AuthV4.INSTANCE.resolveConflict(new AuthV4ResolveConflictListener() {
            @Override
            public void onResolveConflict(ResultAPI resultApi) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    public String requestPermissionViewData(final String targetObject, final JSONObject jsonParam) {
        // Uses the Permission SDK rather than AuthV4, but it is routed and answered the same way
        // as the auth calls.
        Permission.INSTANCE.requestPermissionViewData(new com.galvivo.Permission.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI resultApi,
                                             com.galvivo.Permission.PermissionViewData data) {
                JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                JSONObject dataObj = new JSONObject();
                // When data is null, the response is sent without a "data" key.
                if (data != null) {
                    try {
                        //커스텀 문구1
                        dataObj.put("contents", data.getContents());

                        //권한으로 된 리스트
                        JSONArray permissionArray = new JSONArray();
                        for (com.galvivo.Permission.PermissionViewUnitData unitData : data.getPermissions()) {
                            JSONObject item = new JSONObject();
                            item.put("contents", unitData.getContents());
                            item.put("nativePermissionName", unitData.getNativePermissionName());
                            // The category is written as its getId() value, not as an object or
                            // name.
                            item.put("permissionCategory", unitData.getPermissionCategory().getId());
                            item.put("title", unitData.getTitle());
                            permissionArray.put(item);
                        }
                        dataObj.put("permissions", permissionArray);

                        // The common entries use the same four-field item shape as the permission
                        // entries.
                        JSONArray commonsArray = new JSONArray();
                        for (com.galvivo.Permission.PermissionViewUnitData unitData : data.getCommons()) {
                            JSONObject item = new JSONObject();
                            item.put("contents", unitData.getContents());
                            item.put("nativePermissionName", unitData.getNativePermissionName());
                            item.put("permissionCategory", unitData.getPermissionCategory().getId());
                            item.put("title", unitData.getTitle());
                            commonsArray.put(item);
                        }
                        dataObj.put("commons", commonsArray);
                        // dataObj is attached only after both arrays are built, so a failure
                        // anywhere in the block leaves out "data" completely rather than sending
                        // it half filled.
                        rtnObj.put("data", dataObj);
                    } catch (Exception e) {
                    }
                }

                String rtnStr = rtnObj.toString();

                AuthV4.this.callEngine.callEngine(targetObject, rtnStr);
            }
        });

        return "";
    }

    /**
     * Converts the maintenance action to the integer the caller expects: OPEN_URL is 1, EXIT 2 and
     * DONE 3.
     */
    private int getAuthV4MaintenanceActionTypeInt(AuthV4MaintenanceActionType action) {
        if (action == AuthV4MaintenanceActionType.OPEN_URL) {
            return 1;
        } else if (action == AuthV4MaintenanceActionType.EXIT) {
            return 2;
        } else if (action == AuthV4MaintenanceActionType.DONE) {
            return 3;
        } else {
            // Any other action, including null, is written as 0.
            return 0;
        }
    }

    /**
     * Maps each provider to a fixed integer code. For example, GUEST is 0, GOOGLE 3 and TWITTER
     * 11.
     */
    private int getProviderTypeInt(ProviderType providerType) {
        if (providerType == ProviderType.GUEST) {
            return 0;
        } else if (providerType == ProviderType.HIVE) {
            return 1;
        } else if (providerType == ProviderType.FACEBOOK) {
            return 2;
        } else if (providerType == ProviderType.GOOGLE) {
            return 3;
        } else if (providerType == ProviderType.QQ) {
            return 4;
        } else if (providerType == ProviderType.WEIBO) {
            return 5;
        } else if (providerType == ProviderType.VK) {
            return 6;
        } else if (providerType == ProviderType.WECHAT) {
            return 7;
        } else if (providerType == ProviderType.APPLE) {
            return 8;
        } else if (providerType == ProviderType.SIGNIN_APPLE) {
            return 9;
        } else if (providerType == ProviderType.LINE) {
            return 10;
        } else if (providerType == ProviderType.TWITTER) {
            return 11;
        } else if (providerType == ProviderType.AUTO) {
            // AUTO takes 99, which sits outside the run of codes 0 to 11.
            return 99;
        } else {
            // A null provider or any constant not listed above also yields 0, the same code as
            // GUEST.
            return 0;
        }
    }

    /**
     * Used for checkProvider, the provider-changed listener and each entry of a player's provider
     * map.
     */
    private JSONObject providerInfoToJson(ProviderInfo providerInfo) {
        JSONObject rtnObj = new JSONObject();

        try {
            // A null providerInfo throws NullPointerException here, which is caught, and an empty
            // object is returned.
            rtnObj.put("providerType", this.getProviderTypeInt(providerInfo.getProviderType()));
            rtnObj.put("providerUserId", providerInfo.getProviderUserId());
        } catch (Exception e) {
        }

        return rtnObj;
    }

    /**
     * Copies the maintenance fields one to one, except the action, which is reduced to its integer
     * code.
     */
    private JSONObject maintenanceInfoToJson(AuthV4MaintenanceInfo maintenanceInfo) {
        JSONObject rtnObj = new JSONObject();

        try {
            // A null maintenanceInfo throws on the first getter. The catch then returns an empty
            // object.
            rtnObj.put("title", maintenanceInfo.getTitle());
            rtnObj.put("message", maintenanceInfo.getMessage());
            rtnObj.put("button", maintenanceInfo.getButton());
            rtnObj.put("action", this.getAuthV4MaintenanceActionTypeInt(maintenanceInfo.getAction()));
            rtnObj.put("url", maintenanceInfo.getUrl());
            rtnObj.put("remainingTime", maintenanceInfo.getRemainingTime());
            rtnObj.put("startDate", maintenanceInfo.getStartDate());
            rtnObj.put("endDate", maintenanceInfo.getEndDate());
        } catch (Exception e) {
        }

        return rtnObj;
    }

    /**
     * Shared by almost every sign-in style callback, including those in Helper. A null player
     * makes the first getter throw, and an empty object comes back.
     */
    private JSONObject playerInfoToJson(PlayerInfo playerInfo) {
        JSONObject rtnObj = new JSONObject();

        try {
            rtnObj.put("playerId", playerInfo.getPlayerId());
            rtnObj.put("playerName", playerInfo.getPlayerName());
            rtnObj.put("playerImageUrl", playerInfo.getPlayerImageUrl());
            rtnObj.put("playerToken", playerInfo.getPlayerToken());
            rtnObj.put("did", playerInfo.getDid());

            JSONObject providerObj = new JSONObject();

            // If the provider map is null, the loop throws after the five scalar fields are set.
            // The object keeps them but has no "providerInfoData".
            Map<ProviderType, ProviderInfo> providerInfoData = playerInfo.getProviderInfoData();
            for (ProviderType key : providerInfoData.keySet()) {
                JSONObject providerInfoObj = AuthV4.this.providerInfoToJson(providerInfoData.get(key));

                // Outer keys come from each ProviderType's toString(), while the nested
                // "providerType" value inside is the integer code.
                providerObj.put(key.toString(), providerInfoObj);
            }

            rtnObj.put("providerInfoData", providerObj);
        } catch (Exception e) {
        }

        return rtnObj;
    }

    /**
     * Only the id, name and image URL are carried over. A null entry gives an empty object.
     */
    private JSONObject profileInfoToJson(ProfileInfo profileInfo) {
        JSONObject rtnObj = new JSONObject();

        try {
            rtnObj.put("playerId", profileInfo.getPlayerId());
            rtnObj.put("playerName", profileInfo.getPlayerName());
            rtnObj.put("playerImageUrl", profileInfo.getPlayerImageUrl());
        } catch (Exception e) {
        }

        return rtnObj;
    }

    /**
     * Used by Helper.getIDPList. Like setup, it puts the enum constants as they are.
     */
    private JSONArray idpListToJSONArray(ArrayList<ProviderType> idpList) {
        try {
            JSONArray providerTypeList = new JSONArray();

            for (ProviderType providerType : idpList) {
                providerTypeList.put(providerType);
            }

            return providerTypeList;
        } catch (Exception e) {
            // A null idpList throws in the loop and ends up here, so the caller receives null
            // instead of an array.
            return null;
        }
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // These three only read SDK state, so they return their JSON at once on the calling thread
        // and need no activity.
        if ("isAutoSignIn".equals(method)) {
            return this.isAutoSignIn(targetObject, jsonParam);
        } else if ("getAgeGateU13".equals(method)) {
            return this.getAgeGateU13(targetObject, jsonParam);
        } else if ("getPlayerInfo".equals(method)) {
            return this.getPlayerInfo(targetObject, jsonParam);
        }

        // All other calls must run on the UI thread, which needs an activity. Without one, the
        // call is logged and dropped, and no callback will follow.
        Activity activity = HiveActivity.INSTANCE.getRecentActivity();
        if (activity == null) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // runOnUiThread runs the task at once if the caller is already on the UI thread, and
        // otherwise queues it. Either way, executeNative does not wait for it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The values returned by the methods below are ignored. Results reach the caller
                // only through callEngine. A method name that matches no branch does nothing.
                if ("setup".equals(method)) {
                    AuthV4.this.setup(targetObject, jsonParam);
                } else if ("signIn".equals(method)) {
                    AuthV4.this.signIn(targetObject, jsonParam);
                } else if ("signOut".equals(method)) {
                    AuthV4.this.signOut(targetObject, jsonParam);
                } else if ("connect".equals(method)) {
                    AuthV4.this.connect(targetObject, jsonParam);
                } else if ("disconnect".equals(method)) {
                    AuthV4.this.disconnect(targetObject, jsonParam);
                } else if ("selectConflict".equals(method)) {
                    AuthV4.this.selectConflict(targetObject, jsonParam);
                } else if ("getProfile".equals(method)) {
                    AuthV4.this.getProfile(targetObject, jsonParam);
                } else if ("showSignIn".equals(method)) {
                    AuthV4.this.showSignIn(targetObject, jsonParam);
                } else if ("showConflictSelection".equals(method)) {
                    AuthV4.this.showConflictSelection(targetObject, jsonParam);
                } else if ("showProfile".equals(method)) {
                    AuthV4.this.showProfile(targetObject, jsonParam);
                } else if ("showCafe".equals(method)) {
                    AuthV4.this.showCafe(targetObject, jsonParam);
                } else if ("showInquiry".equals(method)) {
                    AuthV4.this.showInquiry(targetObject, jsonParam);
                } else if ("showChatbotInquiry".equals(method)) {
                    AuthV4.this.showChatbotInquiry(targetObject, jsonParam);
                } else if ("showTerms".equals(method)) {
                    AuthV4.this.showTerms(targetObject, jsonParam);
                } else if ("showAdultConfirm".equals(method)) {
                    AuthV4.this.showAdultConfirm(targetObject, jsonParam);
                } else if ("checkProvider".equals(method)) {
                    AuthV4.this.checkProvider(targetObject, jsonParam);
                } else if ("checkMaintenance".equals(method)) {
                    AuthV4.this.checkMaintenance(targetObject, jsonParam);
                } else if ("checkBlacklist".equals(method)) {
                    AuthV4.this.checkBlacklist(targetObject, jsonParam);
                } else if ("setProviderChangedListener".equals(method)) {
                    AuthV4.this.setProviderChangedListener(targetObject, jsonParam);
                } else if ("reset".equals(method)) {
                    AuthV4.this.reset(targetObject, jsonParam);
                } else if ("getProviderFriendsList".equals(method)) {
                    AuthV4.this.getProviderFriendsList(targetObject, jsonParam);
                } else if ("resolveConflict".equals(method)) {
                    AuthV4.this.resolveConflict(targetObject, jsonParam);
                } else if ("requestPermissionViewData".equals(method)) {
                    AuthV4.this.requestPermissionViewData(targetObject, jsonParam);
                }
            }
        });

        // The immediate reply for every dispatched call, whether the method name matched or not.
        return "";
    }

    /**
     * Wrapper for com.galvivo.AuthV4.Helper. Responses use the same JSON shape as the outer class and
     * reuse its converters through AuthV4.this. Every listener reports playerInfo under
     * "playerInfo".
     */
    public class Helper {
        /**
         * Holds the same engine the outer constructor passes in. Helper callbacks deliver through
         * it, while the converters still come from AuthV4.this.
         */
        private ICallEngine callEngine;

        /**
         * Created only by the outer constructor, so this is the outer instance's engine.
         */
        public Helper(ICallEngine callEngine) {
            this.callEngine = callEngine;
        }

        public String syncAccount(final String targetObject, final JSONObject jsonParam) {
            // Parses providerType in the same way as the outer methods. A missing or unmatched
            // name returns "" before the Helper SDK is called.
            String providerTypeStr = jsonParam.optString("providerType");
            if ("".equals(providerTypeStr) || providerTypeStr == null) {
                return "";
            }

            providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if ("".equals(providerTypeStr) || providerTypeStr == null) {
                return "";
            }
            ProviderType providerType;
            try {
                providerType = ProviderType.valueOf(providerTypeStr);
            } catch (IllegalArgumentException e) {
                return "";
            }

            // Every Helper listener has one shape, a result plus a PlayerInfo, so each Helper
            // reply includes the player as well.
            com.galvivo.AuthV4.Helper.INSTANCE.syncAccount(providerType, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    // Delivery goes through Helper's own engine reference, which is the same
                    // object the outer class uses.
                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            });

            return "";
        }

        public String signIn(final String targetObject, final JSONObject jsonParam) {
            // Unlike the outer signIn, the Helper version takes no provider and lets the SDK
            // choose the flow.
            com.galvivo.AuthV4.Helper.INSTANCE.signIn(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            });

            return "";
        }

        public String signOut(final String targetObject, final JSONObject jsonParam) {
            // Even sign-out returns a player here, because the Helper listener always provides
            // one. A null player is sent as an empty object.
            com.galvivo.AuthV4.Helper.INSTANCE.signOut(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            });

            return "";
        }

        public String connect(final String targetObject, final JSONObject jsonParam) {
            String providerTypeStr = jsonParam.optString("providerType");
            if ("".equals(providerTypeStr) || providerTypeStr == null) {
                return "";
            }

            providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if ("".equals(providerTypeStr) || providerTypeStr == null) {
                return "";
            }
            ProviderType providerType;
            try {
                providerType = ProviderType.valueOf(providerTypeStr);
            } catch (IllegalArgumentException e) {
                return "";
            }

            // Unlike the outer connect, the Helper reply uses "playerInfo", not "conflictPlayer".
            com.galvivo.AuthV4.Helper.INSTANCE.connect(providerType, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            });

            return "";
        }

        public String disconnect(final String targetObject, final JSONObject jsonParam) {
            String providerTypeStr = jsonParam.optString("providerType");
            if ("".equals(providerTypeStr) || providerTypeStr == null) {
                return "";
            }

            providerTypeStr = providerTypeStr.toUpperCase(Locale.US);
            if ("".equals(providerTypeStr) || providerTypeStr == null) {
                return "";
            }
            ProviderType providerType;
            try {
                providerType = ProviderType.valueOf(providerTypeStr);
            } catch (IllegalArgumentException e) {
                return "";
            }

            // The Helper disconnect also returns the player, unlike the outer disconnect, which
            // reports only the result.
            com.galvivo.AuthV4.Helper.INSTANCE.disconnect(providerType, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            });

            return "";
        }

        public String showLeaderboard(final String targetObject, final JSONObject jsonParam) {
            // Opens the leaderboard UI. The reply carries the player provided by the listener.
            com.galvivo.AuthV4.Helper.INSTANCE.showLeaderboard(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, com.galvivo.AuthV4.PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            });

            return "";
        }


        public String showAchievements(final String targetObject, final JSONObject jsonParam) {
            // Opens the achievements UI, and the reply has the same player-bearing shape.
            com.galvivo.AuthV4.Helper.INSTANCE.showAchievements(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            });

            return "";
        }

        public String showConflict(final String targetObject, final JSONObject jsonParam) {
            // The listener is built first so both showConflict overloads below can share it.
            com.galvivo.AuthV4.Helper.AuthV4HelperListener listener = new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            };

            // Without player data, the SDK's own conflict view is shown. With it, a single-player
            // conflict view is built from the supplied data.
            JSONObject playerDataObj = jsonParam.optJSONObject("playerData");
            if (playerDataObj == null || playerDataObj.length() == 0) {
                com.galvivo.AuthV4.Helper.INSTANCE.showConflict(listener);
            } else {
                Map<String, Object> playerDataMap = Android.INSTANCE.jsonToMap(playerDataObj);
                // player_id must be present and numeric. Number.longValue accepts either an
                // Integer or a Long from the map. For example, 12 becomes 12L. A missing id throws
                // NullPointerException out of the method, and no conflict view is shown.
                long player_id = ((Number) playerDataMap.get("player_id")).longValue();

                // game_data is read from the raw JSON object rather than from the converted map,
                // then turned into its own map.
                JSONObject gameDataObj = playerDataObj.optJSONObject("game_data");
                Map<String, Object> gameData = Android.INSTANCE.jsonToMap(gameDataObj);

                // The info object is built with the player id and then given the game data before
                // it is passed to the SDK.
                com.galvivo.AuthV4.Helper.ConflictSingleViewInfo info = new com.galvivo.AuthV4.Helper.ConflictSingleViewInfo(player_id);
                info.setGameData(gameData);

                com.galvivo.AuthV4.Helper.INSTANCE.showConflict(info, listener);
            }

            return "";
        }


        public String switchAccount(final String targetObject, final JSONObject jsonParam) {
            // Switches the account through the Helper SDK and reports the resulting player.
            com.galvivo.AuthV4.Helper.INSTANCE.switchAccount(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                @Override
                public void onAuthV4Helper(ResultAPI resultApi, PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            });

            return "";
        }

        public String helperResolveConflict(final String targetObject, final JSONObject jsonParam) {
            // Named helperResolveConflict so it does not clash with the outer resolveConflict.
            // Helper.executeNative maps the name "resolveConflict" to it.
            com.galvivo.AuthV4.Helper.INSTANCE.resolveConflict(new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {

                @Override
                public void onAuthV4Helper(ResultAPI resultApi, PlayerInfo playerInfo) {
                    JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                    JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                    try {
                        rtnObj.put("playerInfo", playerInfoObj);
                    } catch (Exception e) {
                    }

                    String rtnStr = rtnObj.toString();

                    Helper.this.callEngine.callEngine(targetObject, rtnStr);
                }
            });

            return "";
        }

        public String getIDPList(final String targetObject, final JSONObject jsonParam) {
            // Synchronous. The provider list is read directly, converted and returned without a
            // callback.
            ArrayList<ProviderType> idpList = com.galvivo.AuthV4.Helper.INSTANCE.getIdpList();

            JSONObject rtnObj = HivePlugin.createResponse(null, jsonParam);

            JSONArray idpListObj = AuthV4.this.idpListToJSONArray(idpList);

            try {
                // idpListToJSONArray may return null, and org.json's put with a null value removes
                // the key, so "idpList" is then simply absent.
                rtnObj.put("idpList", idpListObj);
            } catch (Exception e) {
            }

            return rtnObj.toString();
        }

        public String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonParam) {
            // optLong gives 0 when score is missing. Only whether handler is empty matters, and
            // its content is otherwise unused.
            String leaderId = jsonParam.optString("leaderboardId");
            long score = jsonParam.optLong("score");
            String handler = jsonParam.optString("handler");

            // Without a leaderboard id the call is dropped, and no callback follows even if a
            // handler was given.
            if (TextUtils.isEmpty(leaderId)) {
                return "";
            }

            // An empty handler selects the overload without a listener, so the engine never hears
            // the result. A non-empty handler gets a reply.
            if (TextUtils.isEmpty(handler)) {
                com.galvivo.AuthV4.Helper.INSTANCE.leaderboardsSubmitScore(leaderId, score);
            } else {
                com.galvivo.AuthV4.Helper.INSTANCE.leaderboardsSubmitScore(leaderId, score, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultApi, PlayerInfo playerInfo) {
                        JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                        JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                        try {
                            rtnObj.put("playerInfo", playerInfoObj);
                        } catch (Exception e) {
                            // The Helper score and achievement callbacks print the stack trace for
                            // a failed put. Other catches in this class swallow the exception
                            // silently.
                            e.printStackTrace();
                        }

                        String rtnStr = rtnObj.toString();

                        Helper.this.callEngine.callEngine(targetObject, rtnStr);
                    }
                });
            }

            return "";
        }

        public String achievementsReveal(final String targetObject, final JSONObject jsonParam) {
            // Same handler rule as leaderboardsSubmitScore. A missing achievementId drops the
            // call, and an empty handler means no reply.
            String achievement = jsonParam.optString("achievementId");
            String handler = jsonParam.optString("handler");

            if (TextUtils.isEmpty(achievement)) {
                return "";
            }

            if (TextUtils.isEmpty(handler)) {
                com.galvivo.AuthV4.Helper.INSTANCE.achievementsReveal(achievement);
            } else {
                com.galvivo.AuthV4.Helper.INSTANCE.achievementsReveal(achievement, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultApi, PlayerInfo playerInfo) {
                        JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                        JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                        try {
                            rtnObj.put("playerInfo", playerInfoObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String rtnStr = rtnObj.toString();

                        Helper.this.callEngine.callEngine(targetObject, rtnStr);
                    }
                });
            }

            return "";
        }

        public String achievementsUnlock(final String targetObject, final JSONObject jsonParam) {
            // Same pattern as achievementsReveal. The achievement id is required, and the handler
            // only decides whether a reply is sent.
            String achievement = jsonParam.optString("achievementId");
            String handler = jsonParam.optString("handler");

            if (TextUtils.isEmpty(achievement)) {
                return "";
            }

            if (TextUtils.isEmpty(handler)) {
                com.galvivo.AuthV4.Helper.INSTANCE.achievementsUnlock(achievement);
            } else {
                com.galvivo.AuthV4.Helper.INSTANCE.achievementsUnlock(achievement, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultApi, PlayerInfo playerInfo) {
                        JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                        JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                        try {
                            rtnObj.put("playerInfo", playerInfoObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String rtnStr = rtnObj.toString();

                        Helper.this.callEngine.callEngine(targetObject, rtnStr);
                    }
                });
            }

            return "";
        }

        public String achievementsIncrement(final String targetObject, final JSONObject jsonParam) {
            String achievement = jsonParam.optString("achievementId");
            // optInt returns 0 when value is missing, so the SDK is then asked to increment by 0.
            int value = jsonParam.optInt("value");
            String handler = jsonParam.optString("handler");

            if (TextUtils.isEmpty(achievement)) {
                return "";
            }

            if (TextUtils.isEmpty(handler)) {
                com.galvivo.AuthV4.Helper.INSTANCE.achievementsIncrement(achievement, value);
            } else {
                com.galvivo.AuthV4.Helper.INSTANCE.achievementsIncrement(achievement, value, new com.galvivo.AuthV4.Helper.AuthV4HelperListener() {
                    @Override
                    public void onAuthV4Helper(ResultAPI resultApi, PlayerInfo playerInfo) {
                        JSONObject rtnObj = HivePlugin.createResponse(resultApi, jsonParam);

                        JSONObject playerInfoObj = AuthV4.this.playerInfoToJson(playerInfo);

                        try {
                            rtnObj.put("playerInfo", playerInfoObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String rtnStr = rtnObj.toString();

                        Helper.this.callEngine.callEngine(targetObject, rtnStr);
                    }
                });
            }

            return "";
        }

        /**
         * Only getIDPList and getAgeGateU13 are answered synchronously. The rest run on the UI thread and return ""
         * at once, and if no recent activity exists they are dropped after the error is logged.
         */
        public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
            // getIDPList reads Helper state, while getAgeGateU13 goes to the outer class, because
            // the age gate lives on the main AuthV4 SDK.
            if ("getIDPList".equals(method)) {
                return getIDPList(targetObject, jsonParam);
            } else if ("getAgeGateU13".equals(method)) {
                return AuthV4.this.getAgeGateU13(targetObject, jsonParam);
            }

            // As in the outer executeNative, UI-thread calls need a recent activity. Without one
            // they are logged and dropped.
            Activity activity = HiveActivity.INSTANCE.getRecentActivity();
            if (activity == null) {
                com.galvivo.Logger.INSTANCE.e("Plugin", "HiveActivity.getRecentActivity() == null");
                return "";
            }

            // The posted task runs later or at once, depending on the calling thread, and its
            // result reaches the caller only through callEngine.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Names are matched exactly and are case-sensitive. An unknown name falls
                    // through every branch and nothing is sent.
                    if ("syncAccount".equals(method)) {
                        Helper.this.syncAccount(targetObject, jsonParam);
                    } else if ("signIn".equals(method)) {
                        Helper.this.signIn(targetObject, jsonParam);
                    } else if ("signOut".equals(method)) {
                        Helper.this.signOut(targetObject, jsonParam);
                    } else if ("connect".equals(method)) {
                        Helper.this.connect(targetObject, jsonParam);
                    } else if ("disconnect".equals(method)) {
                        Helper.this.disconnect(targetObject, jsonParam);
                    } else if ("leaderboardsSubmitScore".equals(method)) {
                        Helper.this.leaderboardsSubmitScore(targetObject, jsonParam);
                    } else if ("showLeaderboard".equals(method)) {
                        Helper.this.showLeaderboard(targetObject, jsonParam);
                    } else if ("achievementsReveal".equals(method)) {
                        Helper.this.achievementsReveal(targetObject, jsonParam);
                    } else if ("achievementsUnlock".equals(method)) {
                        Helper.this.achievementsUnlock(targetObject, jsonParam);
                    } else if ("achievementsIncrement".equals(method)) {
                        Helper.this.achievementsIncrement(targetObject, jsonParam);
                    } else if ("showAchievements".equals(method)) {
                        Helper.this.showAchievements(targetObject, jsonParam);
                    } else if ("showConflict".equals(method)) {
                        Helper.this.showConflict(targetObject, jsonParam);
                    } else if ("switchAccount".equals(method)) {
                        Helper.this.switchAccount(targetObject, jsonParam);
                    } else if ("resolveConflict".equals(method)) {
                        // The public name "resolveConflict" is routed to helperResolveConflict,
                        // the Helper SDK's resolver, not to the outer AuthV4.resolveConflict.
                        Helper.this.helperResolveConflict(targetObject, jsonParam);
                    } else if ("getAgeGateU13".equals(method)) {
                        AuthV4.this.getAgeGateU13(targetObject, jsonParam);
                    }
                }
            });

            // Returned for every posted call, including names that matched no branch.
            return "";
        }
    }
}
