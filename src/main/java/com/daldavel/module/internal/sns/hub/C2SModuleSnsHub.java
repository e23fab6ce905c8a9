/*
 * Wraps social-network features behind C2SModuleSns using two backends. One is libPeppermint,
 * which takes request paths such as "social/connect" and answers through PeppermintCallback. The
 * other is the AuthImpl and SocialHiveImpl singletons, used for login, profiles, friends and
 * messages. Most *Internal overrides check their C2SModuleArgument, start an asynchronous request
 * and return an empty C2SModuleError meaning "started", or a filled one for rejected input; the
 * real outcome reaches the caller's handler later through C2SModuleCompletionHandlerList.Run.
 * Peppermint replies are routed on their "type" field by the FnHub*Callback methods, which
 * sometimes chain a second request. progressLogin, progressShow and inherited fields such as
 * sessionToken, social and uid2vid carry state between calls.
 */
package com.daldavel.module.internal.sns.hub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleAppInfo;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;
import com.prilerex.hivecore.Configuration;
import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.social.SocialHiveImpl;
import com.galvivo.social.SocialKeys;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @class C2SModuleSnsHub
 *  @brief HUB SDK를 이용한 SNS 래퍼 클래스
 *  @warning
 *  	- {@link C2SModuleSns} 클래스를 상속 받는다.
 */
public class C2SModuleSnsHub extends C2SModuleSns {
    /**
     * Tag for the "not support (...)" info lines written by FnHubCallbackWithJSON; LogE writes
     * under the inherited TAG instead, so the two kinds of log line can appear under different
     * tags.
     */
    private static final String LOG_TAG = "C2SModule";
    /**
     * Single Peppermint client created in the constructor. Every socialRequest, asyncRequest and
     * dialog in this class goes through it, and its callbacks feed the FnHub*Callback dispatchers.
     */
    private Peppermint libPeppermint = null;

    /**
     * Key strings returned by the static getters below. Anything that stores or reads the guest
     * values through those getters depends on these exact strings, so changing one changes the key
     * on both sides.
     */
    private static final String LAST_GUEST_SESSION_TOKEN = "adjsdaflkefjlsdf";
    private static final String LAST_GUEST_VID = "adjlkefjlsdf";
    private static final String LAST_AUTH_SESSION_TOKEN = "awdaskjfllasjfafs";
    private static final String LAST_AUTH_VID = "awdaskfjdsalkkl";
    private static final String LAST_HUB_SESSION_TOKEN = "awdaskjflsdfjkjvcc";
    private static final String LAST_HUB_UID = "awdaskjjksasfsiojlf";

    /**
     * Get Guest Vid Key
     * @return Guest Vid Key
     */
    public static String getGuestVidKey() {
        return LAST_GUEST_VID;
    }

    /**
     * Get Guest Vid Session Key
     * @return Guest Vid Session Key
     */
    public static String getGuestVidSessionKey() {
        return LAST_GUEST_SESSION_TOKEN;
    }

    /**
     * Login type handed to AuthImpl.login by the guest branch of LoginInternal. It starts as GUEST
     * and becomes AUTO when a stored guest vid and guest session key are both present; the worker
     * thread reads it after the switch has been made.
     */
    Auth.LoginType requestLoginType = null;
    /**
     * Re-entry guard for LoginInternal. It is set to true after the pending check and cleared on
     * each early return and in each listener branch that reports a result. While it is true, a new
     * LoginInternal call returns OperationPending and starts nothing.
     */
    private boolean progressLogin = false;
    /**
     * Re-entry guard for ShowInternal. It is set before a dialog opens and cleared either by
     * FnHubDialogCallback or when showDialog returns a negative code, so only one dialog request
     * is outstanding at a time.
     */
    private boolean progressShow = false;
    /**
     * Value that LoginInternal returns. It is reset at the start of each call, and
     * selectLoginOnAuthLoginResult overwrites it on some failures. A write shows up in the return
     * value only if the listener ran before LoginInternal reached its return; the select branch
     * joins its worker thread first, so a listener called on that thread has already written it.
     */
    private C2SModuleError c2sModuleErrorForLoginInternal = new C2SModuleError();

    public C2SModuleSnsHub() {
        // Binds the Peppermint client to whichever activity HiveActivity reports as most recent at
        // construction time; later requests keep using that client.
        libPeppermint = new Peppermint(HiveActivity.INSTANCE.getRecentActivity());
    }

    /**
     * Initializes Peppermint for an environment zone, then decides whether a user is already
     * authorized. The decision comes either from stored properties, with no network call, or from
     * a prelogin run on a worker thread. Every path that reports to cb posts onComplete to the UI
     * thread of the recent activity.
     */
    @Override
    public void Initialize(C2SModuleArgument arg, final C2SModuleSnsInitCompletionHandler cb) {

        String moduleAppId = C2SModuleAppInfo.getInstance().getAppId();
        boolean useStaging = arg.getBoolean("useStaging");
		// Zone mapping: 0 by default, 1 when the configured zone is SANDBOX (whatever useStaging
		// says), and 2 when useStaging is true outside the sandbox. Example: zone SANDBOX with
		// useStaging true gives 1; zone not SANDBOX with useStaging true gives 2.
		int zone = 0;
		if (ConfigurationImpl.INSTANCE.getZone() == Configuration.ZoneType.SANDBOX) {
			zone = 1;
		} else {
			if (useStaging) {
				zone = 2;
			}
		}
        // Any non-zero return means initialization failed. The value is kept final so the
        // UI-thread runnable can put it in the message; a return of 3 becomes "initialize
        // error(3)" with FailInitialization, and the method returns before any authorization
        // check.
        final int ret = libPeppermint.initializeEx(moduleAppId, zone);
        if (ret != 0) {
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    C2SModuleError error = new C2SModuleError("initialize error(" + ret + ")", C2SModuleError.Code.FailInitialization);
                    cb.onComplete(error);
                }
            });
            return;
        }

        // Builds a JSON object with appid and did. A JSONException while filling it ends
        // Initialize with a FailConvertToJsonFormat error posted to the UI thread, and nothing
        // further runs.
        JSONObject sendData = new JSONObject();
        String appId = ConfigurationImpl.INSTANCE.getAppId();
        String did = ActiveUser.getDID();
        try {
            sendData.put("appid", appId);
            sendData.put("did", did);
        } catch (JSONException e) {
            e.printStackTrace();
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    C2SModuleError c2sModuleError = new C2SModuleError("logincenter prelogin error(prelogin sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
                    cb.onComplete(c2sModuleError);
                }
            });
            return;
        }


        // Stored login state. "auth.isAuthorized" defaults to the string "false" when absent, and
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other stored
        // text counts as not authorized.
        boolean isAuthed = Boolean.parseBoolean(Property.Companion.getINSTANCE().getValue("auth.isAuthorized", "false"));
        String guestSessionKey = Property.Companion.getINSTANCE().getValue("auth.guest_session_key");
        String sessionKey = Property.Companion.getINSTANCE().getValue("auth.account_session_key");


        // Stored-state path. A guest session key wins over an account session key when choosing
        // autoLoginType, so a device holding both reports "guest".
        if (isAuthed) {
            social.isAuthorized = true;
            if (!TextUtils.isEmpty(guestSessionKey)) {
                social.autoLoginType = "guest";

            } else if (!TextUtils.isEmpty(sessionKey)) {
                social.autoLoginType = "platform";
            } else {
                // isAuthorized was set to true a few lines above, so this fallback yields
                // "authorized" here; the empty string can only come from the prelogin path below.
                social.autoLoginType = social.isAuthorized ? "authorized" : "";
            }

            // Success is reported without contacting any server, because the stored flag already
            // settled the authorization state.
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cb.onComplete(new C2SModuleError());
                }
            });

        } else {

            // Not yet authorized: processLoginTypeForV1 runs on a new thread, and its listener
            // derives the same two fields from the server response instead of from stored
            // properties.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    AuthImpl.INSTANCE.processLoginTypeForV1(false, null, null, new AuthImpl.PreLoginListener() {

                        @Override
                        public void onPreLoginFinish(@NotNull ResultAPI result, @Nullable JSONObject responseData) {
                            // Only ResultAPI.Code.Success reads the response; any other code goes
                            // to the else branch and reports FailOperation with the error code.
                            if (result.getCode() == ResultAPI.Code.Success) {

                                try {
                                    String vid = responseData.optString("vid");
                                    String platform = responseData.optString("platform");
                                    String uid = responseData.optString("uid");

                                    // Authorization needs all three of vid, platform and uid to be
                                    // non-empty. optString returns "" for missing keys. Example:
                                    // vid "12", platform "" and uid "34" give false.
                                    social.isAuthorized = !(TextUtils.isEmpty(vid) || TextUtils.isEmpty(platform) || TextUtils.isEmpty(uid));

                                    String guestSession = responseData.optString("guestSession");
                                    String authSession = responseData.optString("authSession");

                                    // Same priority as the stored-state path: a guest session
                                    // beats an auth session, and with neither the result depends
                                    // on the isAuthorized value computed just above.
                                    if (!TextUtils.isEmpty(guestSession)) {
                                        social.autoLoginType = "guest";

                                    } else if (!TextUtils.isEmpty(authSession)) {
                                        social.autoLoginType = "platform";
                                    } else {
                                        social.autoLoginType = social.isAuthorized ? "authorized" : "";
                                    }

                                    // The success report is posted to the UI thread, so cb runs
                                    // there even though this listener was entered from the worker
                                    // thread started above.
                                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            cb.onComplete(new C2SModuleError());
                                        }
                                    });

                                } catch (Exception e) {
                                    // Any exception in the parsing block, for example from a null
                                    // responseData, is only printed; no onComplete follows from
                                    // this path.
                                    e.printStackTrace();
                                }
                            } else {


                                // A non-success prelogin reports FailOperation on the UI thread,
                                // with the library error code in the text, e.g. "logincenter
                                // prelogin error(<code>)".
                                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        C2SModuleError c2sModuleError = new C2SModuleError("logincenter prelogin error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                                        cb.onComplete(c2sModuleError);
                                    }
                                });
                            }
                        }
                    });
                }
            });

            t.start();
        }
    }

    /**
     * Hands the caller's argument to FnPGSCallbackWithJSON without JSON data and returns an empty
     * error at once. The completion reported there goes to the handler registered under
     * SocialInitialize.
     */
    @Override
    protected C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {
        FnPGSCallbackWithJSON(arg, null, cb);
        return new C2SModuleError();
    }

    /**
     * The "facebook" service asks Peppermint whether the user is authorized, and the reply comes
     * back through FnHubFacebookCallback. Every other service answers at once from the cached
     * sessionToken.
     */
    @Override
    protected C2SModuleError SessionInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {
        String service = arg.getString("service");
        if ("facebook".equals(service)) {
            // ICE_CREAM_SANDWICH_MR1 is API level 15. Lower devices get NotSupported before any
            // request is made, and the same gate appears in each facebook path of this class.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
            }
            libPeppermint.socialRequest("facebook", "social/is_authorized", null , new PeppermintCallback(){
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, cb);
                }
            });
        } else {
            // sessionToken is written only by successful logins in this class. Without one,
            // NeedLogin is returned directly and cb is not called.
            if (sessionToken == null) {
                C2SModuleError error = new C2SModuleError("session token is missing", C2SModuleError.Code.NeedLogin);
                return error;
            } else {
                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("sessionToken", sessionToken);
                // The token is delivered through cb on the calling thread before SessionInternal
                // returns, so the caller sees the completion before the empty return value.
                C2SModuleCompletionHandlerList.Run(cb, ret, null);
            }
        }
        return new C2SModuleError();
    }

    /**
     * Only "googleplus" starts a request. For any other service nothing is sent, cb is not called
     * by this method, and an empty error is returned.
     */
    @Override
    protected C2SModuleError ConnectInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {
        String service = arg.getString("service");
        if ("googleplus".equals(service)) {
            // The connect reply is handled by FnHubGoogleplusCallback. An error code of 1300 there
            // starts PGSLoginProc instead of calling cb.
            libPeppermint.socialRequest("googleplus", "social/connect", null,  new PeppermintCallback(){
                public void run(JSONObject data) {
                    FnHubGoogleplusCallback(data, cb);
                }
            });
        }

        return new C2SModuleError();
    }


    /**
     * Chooses the login flow by arg "type": "guest", "select" (account chooser), "customSelect"
     * (update to a chosen vid), or anything else for account login. Results go to cb; the return
     * value is OperationPending, InvalidArg for bad input, or c2sModuleErrorForLoginInternal.
     */
    @Override
    protected C2SModuleError LoginInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {

        // Reset before anything else, so a failure that an earlier select login recorded is not
        // returned by this call.
        c2sModuleErrorForLoginInternal = new C2SModuleError();

        // Rejects overlapping logins. progressLogin is left untouched here because the login
        // already in progress still owns it.
        if (progressLogin) {
            C2SModuleError error = new C2SModuleError("login proceed", C2SModuleError.Code.OperationPending);
            return error;
        }

        progressLogin = true;

        String type = arg.getString("type");
        // Guest login, performed by AuthImpl on a worker thread. Every result reported to cb
        // carries "type" "guest" so the caller can tell it apart from account results.
        if ("guest".equals(type)) {
            JSONObject data = new JSONObject();
            requestLoginType = Auth.LoginType.GUEST;
            // A stored account vid blocks guest login. NeedLogin goes both to cb and to the return
            // value, and progressLogin is cleared first so a later account login is not refused as
            // pending.
            if (!TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue("auth.account_vid"))) {
                progressLogin = false;
                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("type", "guest");
                C2SModuleError error = new C2SModuleError("logincenter error(need auth login)", C2SModuleError.Code.NeedLogin);
                C2SModuleCompletionHandlerList.Run(cb, ret, error);
                return error;
            }
            try {
                // Collects the stored guest vid and session key. Each one goes into data only when
                // non-empty, and together they decide between GUEST and AUTO below.
                String vid = Property.Companion.getINSTANCE().getValue("auth.guest_vid");
                String sessionkey = Property.Companion.getINSTANCE().getValue("auth.guest_session_key");
                data.put("appid", C2SModuleAppInfo.getInstance().getAppId());
                data.put("did", ActiveUser.getDID());

                if (!TextUtils.isEmpty(vid))
                    data.put("vid", vid);

                if (!TextUtils.isEmpty(sessionkey))
                    data.put("sessionkey", sessionkey);

                // Both stored values present switches to AUTO so the existing guest session is
                // reused. Example: vid set but session key empty keeps GUEST, which makes AuthImpl
                // perform a fresh guest login.
                if (!TextUtils.isEmpty(vid) && !TextUtils.isEmpty(sessionkey)) {
                    LoggerImpl.INSTANCE.i("C2SModule", "C2SModuleSnsHub Loninternal, guest vid and sessions exist");
                    requestLoginType = Auth.LoginType.AUTO;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                progressLogin = false;

                C2SModuleArgument ret = new C2SModuleArgument();
                ret.put("type", "guest");
                C2SModuleError error = new C2SModuleError("logincenter error(guestlogin sendData JSONException)", C2SModuleError.Code.FailOperation);
                C2SModuleCompletionHandlerList.Run(cb, ret, error);
                return error;
            }

            // AuthImpl.login runs on a new thread. Each listener branch clears progressLogin and
            // calls cb, so cb may run on whatever thread AuthImpl uses for its listener.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    AuthImpl.INSTANCE.login(requestLoginType, new Auth.AuthLoginListener() {

                        @Override
                        public void onAuthLogin(@NotNull ResultAPI result, @Nullable final Auth.LoginType loginType, @Nullable final Auth.Account vidInfo, @Nullable Auth.Account before) {

                            // NEED_INITIALIZE, IN_PROGRESS and INVALID_PARAM are all treated as
                            // the auth layer not being ready and share one "guestlogin not ready"
                            // message.
                            if ((result.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE())
                                    || (result.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS())
                                    || (result.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM())) {
                                LoggerImpl.INSTANCE.i("C2SModule", "C2SModuleSnsHub LoginInternal, guest login error response");
                                progressLogin = false;

                                C2SModuleArgument ret = new C2SModuleArgument();
                                ret.put("type", "guest");
                                C2SModuleError error = new C2SModuleError("logincenter error(guestlogin not ready)", C2SModuleError.Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(cb, ret, error);
                            } else if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                                LoggerImpl.INSTANCE.i("C2SModule", "C2SModuleSnsHub LoginInternal, guest login success");

                                // The new access token becomes the shared sessionToken. The
                                // delegate gets an SnsSession result posted to the UI thread,
                                // while cb is called directly below, so the two notifications can
                                // arrive in either order.
                                sessionToken = vidInfo.getAccessToken();
                                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        C2SModuleArgument res = new C2SModuleArgument();
                                        res.put("sessionToken", sessionToken);

                                        delegate.C2SModuleResult(C2SModuleApi.SnsSession, res, null);
                                    }
                                });
                                progressLogin = false;

                                C2SModuleArgument ret = new C2SModuleArgument();
                                ret.put("type", "guest");
                                ret.put("vid", vidInfo.getVid());
                                ret.put("sessionToken", sessionToken);

                                C2SModuleCompletionHandlerList.Run(cb, ret, null);
                            } else if (result.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {
                                LoggerImpl.INSTANCE.i("C2SModule", "C2SModuleSnsHub LoginInternal, guest login invalid session");
                                progressLogin = false;

                                C2SModuleArgument ret = new C2SModuleArgument();
                                ret.put("type", "guest");
                                C2SModuleError error = new C2SModuleError("logincenter error(guestlogin " + result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(cb, ret, error);
                            } else if (result.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) {
                                LoggerImpl.INSTANCE.i("C2SModule", "C2SModuleSnsHub LoginInternal, guest login response fail");
                                progressLogin = false;

                                C2SModuleArgument ret = new C2SModuleArgument();
                                ret.put("type", "guest");
                                C2SModuleError error = new C2SModuleError("logincenter error(guestlogin " + result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(cb, ret, error);
                            } else if (result.getErrorCode() == ResultAPI.Companion.getNETWORK()) {
                                LoggerImpl.INSTANCE.i("C2SModule", "C2SModuleSnsHub LoginInternal, guest login network error");
                                progressLogin = false;

                                C2SModuleArgument ret = new C2SModuleArgument();
                                ret.put("type", "guest");
                                C2SModuleError error = new C2SModuleError("logincenter error(guestlogin network error)", C2SModuleError.Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(cb, ret, error);
                            } else {
                                LoggerImpl.INSTANCE.i("C2SModule", "C2SModuleSnsHub LoginInternal, guest login other error");
                                progressLogin = false;

                                C2SModuleArgument ret = new C2SModuleArgument();
                                ret.put("type", "guest");
                                C2SModuleError error = new C2SModuleError("logincenter error(guestlogin response nothing)", C2SModuleError.Code.FailOperation);
                                C2SModuleCompletionHandlerList.Run(cb, ret, error);
                            }
                        }
                    });
                }
            });
            t.start();

        } else if ("select".equals(type)) {

            // Both arguments must be C2SModuleArgument objects. A missing key or another type
            // clears progressLogin and returns InvalidArg.
            final JSONObject currentVidData;
            final JSONObject usedVidData;
            try {
                // The casts and toJSONObject calls all sit inside the try, so a missing key (null)
                // or a value of another type surfaces as a RuntimeException here.
                currentVidData = ((C2SModuleArgument) arg.getObject("currentVidData")).toJSONObject();
                usedVidData = ((C2SModuleArgument) arg.getObject("usedVidData")).toJSONObject();
            } catch (RuntimeException e) {
                e.printStackTrace();
                progressLogin = false;
                return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
            }
            // showLoginSelection runs on a worker thread with both JSON objects converted to maps,
            // and its listener delegates to selectLoginOnAuthLoginResult.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    AuthImpl.INSTANCE.showLoginSelection(AuthImpl.INSTANCE.convertJsonToMap(currentVidData), AuthImpl.INSTANCE.convertJsonToMap(usedVidData), new Auth.AuthLoginListener() {
                        @Override
                        public void onAuthLogin(@NotNull ResultAPI result,
                                                @Nullable final Auth.LoginType loginType,
                                                @Nullable final Auth.Account account,
                                                @Nullable Auth.Account beforeAccount) {

                                selectLoginOnAuthLoginResult(result, loginType, account, beforeAccount, cb);

                        }
                    });

                }
            });

            // The thread is started and then joined below, so LoginInternal blocks the caller
            // until showLoginSelection returns on that thread.
            t.start();

            // Waiting here lets a listener that fires on the worker thread set
            // c2sModuleErrorForLoginInternal before the method returns it; an interrupt while
            // waiting is only printed.
            try {
                t.join();
            } catch(Exception e) {
                e.printStackTrace();
            }

        } else if ("customSelect".equals(type)) {
            // customSelect needs a live selection session from an earlier select flow; otherwise
            // it returns InvalidArg and clears progressLogin so the caller can retry.
            if (AuthImpl.INSTANCE.selectionSessionCheck() == false) {
                progressLogin = false;

                C2SModuleError error = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
                return error;
            }

            // The chosen vid must be non-empty. An empty or missing selectVid returns InvalidArg
            // without calling cb.
            String vid = arg.getString("selectVid");
            if (TextUtils.isEmpty(vid)) {
                progressLogin = false;

                C2SModuleError error = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
                return error;
            }

            // Same result handling as the select branch, but requestUpdate is called directly on
            // the caller's thread, with no worker thread and no join.
            Auth.AuthLoginListener listener = new Auth.AuthLoginListener() {
                @Override
                public void onAuthLogin(@NotNull ResultAPI result,
                                        @Nullable final Auth.LoginType loginType, @Nullable final Auth.Account account, @Nullable Auth.Account beforeAccount) {
                    selectLoginOnAuthLoginResult(result, loginType, account, beforeAccount, cb);
                }
            };

            String tag = LoggerImpl.getCallMethodName(2);
            AuthImpl.INSTANCE.requestUpdate(vid, listener, tag);

        } else {
            // Normal Login
            AuthImpl.INSTANCE.login(Auth.LoginType.ACCOUNT, new Auth.AuthLoginListener() {
                // Listener for the account login started just above. Unlike the guest branch,
                // login is invoked directly rather than from a new Thread.
                @Override
                public void onAuthLogin(@NotNull ResultAPI result,
                                        @Nullable final Auth.LoginType loginType,
                                        @Nullable final Auth.Account vidInfo,
                                        @Nullable Auth.Account beforeVidInfo) {

                    // Error replies in this account branch carry "type" "guest" in their result
                    // data, the same as the guest branch.
                    if ((result.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) ||
                            (result.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) ||
                            (result.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM())) {
                        progressLogin = false;

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "guest");
                        C2SModuleError error = new C2SModuleError("logincenter error(auth not ready)", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(cb, ret, error);
                    } else if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        // A success without an access token is reported as a non-error result of
                        // type "select" holding the vids from vidInfo and beforeVidInfo; no
                        // sessionToken is stored in that case.
                        if (TextUtils.isEmpty(vidInfo.getAccessToken())) {
                            progressLogin = false;

                            C2SModuleArgument ret = new C2SModuleArgument();
                            ret.put("type", "select");
                            ret.put("currentVid", vidInfo.getVid());
                            ret.put("usedVid", beforeVidInfo.getVid());
                            C2SModuleCompletionHandlerList.Run(cb, ret, null);
                        } else {
                            progressLogin = false;

                            // Token success stores sessionToken, notifies the delegate on the UI
                            // thread, and reports vid, uid and sessionToken to cb without a "type"
                            // key.
                            sessionToken = vidInfo.getAccessToken();

                            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    C2SModuleArgument res = new C2SModuleArgument();
                                    res.put("sessionToken", sessionToken);

                                    delegate.C2SModuleResult(C2SModuleApi.SnsSession, res, null);
                                }
                            });

                            C2SModuleArgument ret = new C2SModuleArgument();
                            ret.put("vid", vidInfo.getVid());
                            ret.put("uid", vidInfo.getUid());
                            ret.put("sessionToken", sessionToken);
                            C2SModuleCompletionHandlerList.Run(cb, ret, null);
                        }
                    } else if (result.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {
                        progressLogin = false;

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "guest");
                        C2SModuleError error = new C2SModuleError("logincenter error(auth " + result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(cb, ret, error);
                    } else if (result.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) {
                        progressLogin = false;

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "guest");
                        C2SModuleError error = new C2SModuleError("logincenter error(auth " + result.getErrorMessage() + ")", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(cb, ret, error);
                    } else if (result.getErrorCode() == ResultAPI.Companion.getNETWORK()) {
                        progressLogin = false;

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "guest");
                        C2SModuleError error = new C2SModuleError("logincenter error(auth network error)", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(cb, ret, error);
                    } else {
                        progressLogin = false;

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("type", "guest");
                        C2SModuleError error = new C2SModuleError("logincenter error(auth response nothing)", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(cb, ret, error);
                    }
                }
            });
        }
        // Normally still the empty error set at the top. Only the select paths can replace it,
        // through selectLoginOnAuthLoginResult.
        return c2sModuleErrorForLoginInternal;
    }

    /**
     * Shared result handler for the "select" and "customSelect" logins. It always clears
     * progressLogin and calls cb. On some failures it also records the error in
     * c2sModuleErrorForLoginInternal.
     */
    private void selectLoginOnAuthLoginResult(@NotNull ResultAPI result,
                                              @Nullable final Auth.LoginType loginType, @Nullable final Auth.Account account, @Nullable Auth.Account beforeAccount,
                                              final C2SModuleCompletionHandler cb) {
        // Not-ready codes send the same FailOperation object both to cb and to the value
        // LoginInternal returns.
        if ((result.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) ||
                (result.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) ||
                (result.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM())) {
            progressLogin = false;

            C2SModuleError error = new C2SModuleError("select error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
            C2SModuleCompletionHandlerList.Run(cb, null, error);
            c2sModuleErrorForLoginInternal = error;
        } else if (result.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) {
            progressLogin = false;

            C2SModuleError error = new C2SModuleError("select error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
            c2sModuleErrorForLoginInternal = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
            C2SModuleCompletionHandlerList.Run(cb, null, error);
        } else if (result.getErrorCode() == ResultAPI.Companion.getUNDEFINED()) {
            progressLogin = false;

            C2SModuleError error = new C2SModuleError("select error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
            c2sModuleErrorForLoginInternal = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
            C2SModuleCompletionHandlerList.Run(cb, null, error);
        } else if (result.getErrorCode() == ResultAPI.Companion.getCANCELED()) {
            progressLogin = false;

            c2sModuleErrorForLoginInternal = new C2SModuleError("webView select error(cancel)", C2SModuleError.Code.InvalidArg);
            C2SModuleCompletionHandlerList.Run(cb, null, c2sModuleErrorForLoginInternal);
        } else if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
            progressLogin = false;

            sessionToken = account.getAccessToken();
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    C2SModuleArgument res = new C2SModuleArgument();
                    res.put("sessionToken", sessionToken);

                    delegate.C2SModuleResult(C2SModuleApi.SnsSession, res, null);
                }
            });

            C2SModuleArgument ret = new C2SModuleArgument();
            ret.put("vid", account.getVid());
            ret.put("uid", account.getUid());
            ret.put("sessionToken", sessionToken);
            C2SModuleCompletionHandlerList.Run(cb, ret, null);
        } else if ((result.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) && (result.getCode() == ResultAPI.Code.AuthUserInBlacklist)) {
            progressLogin = false;
            C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("logincenter TryAuthLogin error(auth 2000)", C2SModuleError.Code.FailOperation));
        } else if (result.getCode() == ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit) {
            progressLogin = false;
            C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("logincenter TryAuthLogin error(auth 2000)", C2SModuleError.Code.FailOperation));
        } else if ((result.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) && (result.getCode() == ResultAPI.Code.AuthServerResponseNotSuccessful)) {
            progressLogin = false;
            C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("logincenter UpdateUser error(auth " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
        } else if ((result.getErrorCode() == ResultAPI.Companion.getNETWORK()) && (result.getCode() == ResultAPI.Code.AuthNetworkErrorRequestUpdate)) {
            progressLogin = false;
            C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("logincenter UpdateUser error(response nothing)", C2SModuleError.Code.FailOperation));
        } else {
            progressLogin = false;
            C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("logincenter UpdateUser error(auth " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
        }
    }

    @Override
    protected C2SModuleError LogoutInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {
        // "facebook" logs out of that service through Peppermint. Any other value, including null,
        // logs out through AuthImpl.
        String service = arg.getString("service");
        if ("facebook".equals(service)) {
            libPeppermint.socialRequest("facebook", "social/logout", null , new PeppermintCallback(){
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, cb);
                }
            });
        } else {

            // The final alias lets the listener hand the caller's own argument object back as the
            // result data for every logout outcome.
            final C2SModuleArgument logoutArg = arg;
            AuthImpl.INSTANCE.logout(new Auth.AuthLogoutListener() {

                @Override
                public void onAuthLogout(@NotNull ResultAPI result) {
                    // Every logout result reaches cb. Results other than SUCCESS carry an error.
                    if (result.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()) {
                        C2SModuleError error = new C2SModuleError("logincenter logout error(not ready : " + result.getCode() + ")", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(cb, logoutArg, error);
                    } else if (result.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()) {
                        C2SModuleError error = new C2SModuleError("logincenter logout error(already in progress : " + result.getCode() + ")", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(cb, logoutArg, error);
                    } else if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        C2SModuleCompletionHandlerList.Run(cb, logoutArg, null);
                    } else {
                        C2SModuleError error = new C2SModuleError("logincenter logout error(" + result.getCode() + ")", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(cb, logoutArg, error);
                    }
                }
            });

        }
        return new C2SModuleError();
    }

    /**
     * Always returns NotSupported and never calls cb.
     */
    @Override
    protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler cb) {
        return new C2SModuleError("deprecated", C2SModuleError.Code.NotSupported);
    }

    /**
     * Picks one request by priority: "vid" first, then "facebookId", then type "facebook", then
     * type "message", and otherwise the own-user notifications. Only the first matching input is
     * used, so a call with both vid and facebookId queries by vid.
     */
    @Override
    protected C2SModuleError UserInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {
        // "vid" may be a single String or an Object[] of Strings. Any other type, for example an
        // Integer, fails the cast and returns InvalidArg before any request.
        final Object vidRaw = arg.getObject("vid");
        final Object uid = arg.getObject("facebookId");
        String service = arg.getString("type");

        JSONArray vidList = new JSONArray();
        LinkedList<String> unSavedVidList = new LinkedList();

        if (vidRaw != null) {
            boolean isArray = vidRaw instanceof Object[];
            if (isArray) {
                try {
                    Object[] vidRawList = (Object[]) vidRaw;
                    for (Object o : vidRawList) {

                        String v = (String) o;
                        unSavedVidList.add(v);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
                }

            } else {
                try {
                    String v = (String) vidRaw;
                    unSavedVidList.add(v);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
                }
            }

            // Copies the collected vids into an array in their original order for
            // requestUsersInfo.
            String[] vids = new String[unSavedVidList.size()];
            int i = 0;
            for (String s : unSavedVidList) {
                vids[i++] = s;
            }
            // Success with a list returns "list" of dictionaries built by the ProfileHive overload
            // of ConvertUserInfoToDictionary. Success with a null list calls cb with neither data
            // nor error, and failure reports FailOperation with the code.
            SocialHiveImpl.INSTANCE.requestUsersInfo(vids, new SocialHive.ProfileListener() {
                @Override
                public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> userInfoList) {
                    if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                        C2SModuleArgument ret = new C2SModuleArgument();
                        if (userInfoList != null) {
                            Object userList;
                            userList = new Object[userInfoList.size()];
                            int i = 0;
                            for (SocialHive.ProfileHive user : userInfoList) {
                                ((Object[]) userList)[i++] = ConvertUserInfoToDictionary(user);
                            }
                            ret.put("list", userList);
                            C2SModuleCompletionHandlerList.Run(cb, ret, null);
                        } else {
                            C2SModuleCompletionHandlerList.Run(cb, null, null);
                        }
                    } else {
                        C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("hub error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
                    }
                }
            });
        } else if (uid != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
            }
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("user_id", uid);
            } catch (JSONException e) {
                e.printStackTrace();
                return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
            }
            // socialRequest returns a negative value when it cannot start. That becomes the return
            // value, and cb is not called in that case.
            int res = libPeppermint.socialRequest("facebook", "social/user_profile_image", jsonParam, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, cb);
                }
            });
            if (res < 0) {
                return new C2SModuleError("user profile image error(" + res + ")", C2SModuleError.Code.FailOperation);
            }
        } else if ("facebook".equals(service)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
            }
            int res = libPeppermint.socialRequest("facebook", "social/request_user_profile", null, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, cb);
                }
            });
            if (res < 0) {
                return new C2SModuleError("user profile image error(" + res + ")", C2SModuleError.Code.FailOperation);
            }
        } else if ("message".equals(service)) {

            // Unread-message count. The reply reaches FnHubCallbackWithJSON, which reports
            // "messageCount" under type "message".
            int res = libPeppermint.asyncRequest("message/noticount", null, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubCallbackWithJSON(data, cb);
                }
            });
            if (res < 0) {
                return new C2SModuleError("notification error(" + res + ")", C2SModuleError.Code.FailOperation);
            }
        } else {

            // Unless social.autoLoginType is the "platform" literal assigned in Initialize,
            // NeedLogin is returned. Otherwise "user/me/notifications" is fetched, and
            // FnHubCallbackWithJSON merges its counts into the user's own profile.
            if (social.autoLoginType != "platform") {
                return new C2SModuleError("User need HIVE Login.", C2SModuleError.Code.NeedLogin);
            } else {
                int res = libPeppermint.asyncRequest("user/me/notifications", null, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubCallbackWithJSON(data, cb);
                    }
                });
                if (res < 0) {
                    return new C2SModuleError("user error(" + res + ")", C2SModuleError.Code.FailOperation);
                }
            }
        }

        return new C2SModuleError();
    }

    @Override
    protected C2SModuleError FriendsInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {
        // A null service selects the SocialHive friend lists keyed by "type". facebook, googleplus
        // and sinaweibo use Peppermint. Any other service returns an empty error without making a
        // request.
        String service = arg.getString("service");
        String type = arg.getString("type");
        if (service == null) {
            // HIVE service
            if (type == null || "all".equals(type)) {
                // A null type or "all" fetches ALL_GAME. The "friends" key makes the converter
                // return both the "game" and the "other" arrays.
                SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.ALL_GAME, new SocialHive.ProfileListener() {

                    @Override
                    public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> responseCommunityList) {
                        if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                            if (responseCommunityList != null) {
                                C2SModuleArgument ret = convertFriendsDataToDictionary("friends", responseCommunityList);
                                C2SModuleCompletionHandlerList.Run(cb, ret, null);
                            } else {
                                C2SModuleCompletionHandlerList.Run(cb, null, null);
                            }
                        } else {
                            C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("sns friends error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
                        }
                    }
                });
            } else if ("other".equals(type)) {

                SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.OUT_GAME, new SocialHive.ProfileListener() {

                    @Override
                    public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> responseCommunityList) {
                        if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                            if (responseCommunityList != null) {
                                C2SModuleArgument ret = convertFriendsDataToDictionary("friends/other", responseCommunityList);
                                C2SModuleCompletionHandlerList.Run(cb, ret, null);
                            } else {
                                C2SModuleCompletionHandlerList.Run(cb, null, null);
                            }
                        } else {
                            C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("sns friends error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));

                        }
                    }
                });
            } else if ("game".equals(type)) {

                SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.IN_GAME, new SocialHive.ProfileListener() {

                    @Override
                    public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> responseCommunityList) {
                        if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                            if (responseCommunityList != null) {
                                C2SModuleArgument ret = convertFriendsDataToDictionary("friends/game", responseCommunityList);
                                C2SModuleCompletionHandlerList.Run(cb, ret, null);
                            } else {
                                C2SModuleCompletionHandlerList.Run(cb, null, null);
                            }
                        } else {
                            C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("sns friends error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
                        }
                    }
                });
            } else if ("getInvitations".equals(type)) {
                // A limit of zero or below falls back to 50.
                int limit = arg.getInteger("limit");
                if (limit <= 0) {
                    limit = 50;
                }

                SocialHive.GetFriendsParam getFriendsParam = new SocialHive.GetFriendsParam();
                getFriendsParam.setLimit(limit);

                // INVITED friends are requested, but the listener does nothing, so cb is never
                // called from this branch.
                SocialHiveImpl.INSTANCE.getFriends(SocialHive.FriendType.INVITED, new SocialHive.ProfileListener() {

                    @Override
                    public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> responseCommunityList) {
                        // The invitation list is not passed back to the caller.
                    }
                });
            } else {
                return new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
            }
        } else if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
            // The API level gate applies only to facebook; googleplus and sinaweibo skip it.
            if ("facebook".equals(service)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
                }
            }
            if ("receivedInvite".equals(type)) {
                // receivedInvite falls back to a limit of 1 when the value is zero or below.
                int limit = arg.getInteger("limit");
                if (limit <= 0) {
                    limit = 1;
                }
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("limit", limit);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                }
                int res = libPeppermint.socialRequest(service, "social/received_invite", jsonParam, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubFacebookCallback(data, cb);
                    }
                });
                if (res < 0) {
                    return new C2SModuleError("received invite error(" + res + ")", C2SModuleError.Code.FailOperation);
                }
            } else if ("friendsList".equals(type)) {
                // The token request always names "facebook" and asks for the "friends" permission
                // in its parameters, whatever service was passed. A successful reply is forwarded
                // by FnHubFacebookCallback as the body of a "friends/facebook" request.
                JSONObject jsonParam = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                try {
                    jsonArray.put("friends");
                    jsonParam.put("service", "facebook");
                    jsonParam.put("requestPermission", jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                }

                int res = libPeppermint.socialRequest(service, "social/request_user_token", jsonParam, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubFacebookCallback(data, cb);
                    }
                });

                if (res < 0) {
                    return new C2SModuleError("facebook get friends list error(" + res + ")", C2SModuleError.Code.FailOperation);
                }
            } else {
               // Any other type requests the service's invitation list. FnHubFacebookCallback
               // returns it under "other", with an empty "game" entry.
               int res = libPeppermint.socialRequest(service, "social/request_invitation_list", null, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubFacebookCallback(data, cb);
                    }
                });
                if (res < 0) {
                    return new C2SModuleError("friends error(" + res + ")", C2SModuleError.Code.FailOperation);
                }
            }
        }

        return new C2SModuleError();
    }

    /**
     * Splits profiles into game and other friends by getGameFriend and builds one dictionary per
     * profile; type decides which arrays are returned. Example: "friends/game" with three
     * profiles, two of them game friends, returns {"game": two entries}. An unrecognized type
     * returns an empty argument.
     */
    private C2SModuleArgument convertFriendsDataToDictionary(String type, ArrayList<SocialHive.ProfileHive> responseCommunityList) {

        LinkedList<Object> gameFriends = new LinkedList();
        LinkedList<Object> otherFriends = new LinkedList();

        // A single boxed false is shared as the default for all five flags. The relation-route
        // check below then sets at most one of isHive, isFacebook, isGame or isContact to true.
        Boolean isFalse = false;
        for (int i = 0; i < responseCommunityList.size(); ++i) {
            // todaysList only points at one of the two lists, so adding to it at the end of the
            // loop fills either gameFriends or otherFriends.
            LinkedList<Object> todaysList = (responseCommunityList.get(i).getGameFriend()) ? gameFriends : otherFriends;

            C2SModuleArgument friend = new C2SModuleArgument();
            friend.put("vid", responseCommunityList.get(i).getVid());
            friend.put("uid", responseCommunityList.get(i).getUid());
            friend.put("nickName", responseCommunityList.get(i).getIdentifier());
            friend.put("alias", responseCommunityList.get(i).getUserName());
            friend.put("facebookId", responseCommunityList.get(i).getFacebookId());
            friend.put("profileImageURL", responseCommunityList.get(i).getProfileImageUrl());
            friend.put("country", responseCommunityList.get(i).getCountry());
            friend.put("messageBlocked", isFalse);
            friend.put("isFacebook", isFalse);
            friend.put("isHive", isFalse);
            friend.put("isGame", isFalse);
            friend.put("isContact", isFalse);

            if (responseCommunityList.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.HIVE) {
                friend.put("isHive", true);
            } else if (responseCommunityList.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.FACEBOOK) {
                friend.put("isFacebook", true);
            } else if (responseCommunityList.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.GAME) {
                friend.put("isGame", true);
            } else if (responseCommunityList.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.CONTACT) {
                friend.put("isContact", true);
            }

            todaysList.add(friend);
        }

        C2SModuleArgument ret = new C2SModuleArgument();
        if (type.equals("friends")) {
            ret.put("game", gameFriends.toArray(new Object[gameFriends.size()]));
            ret.put("other", otherFriends.toArray(new Object[otherFriends.size()]));

        } else if (type.equals("friends/other")) {
            ret.put("other", otherFriends.toArray(new Object[otherFriends.size()]));
        } else if (type.equals("friends/game")) {
            ret.put("game", gameFriends.toArray(new Object[gameFriends.size()]));
        }

        return ret;
    }

    @Override
    protected C2SModuleError MessageInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {
        // Chooses the message route by input: vid or uid sends a SocialHive message, a facebookId,
        // googleplusId or sinaweiboId sends an app invitation, and otherwise only a facebook
        // "inviteDialog" is accepted.
        Object vid = arg.getObject("vid");
        Object uid = arg.getObject("uid");
        String facebookId = arg.getString("facebookId");
        String googleplusId = arg.getString("googleplusId");
        String sinaweiboId = arg.getString("sinaweiboId");
        String service = arg.getString("service");
        String type = arg.getString("type"); //optional
        boolean invite = arg.getBoolean("invite");
        boolean linkShare = arg.getBoolean("linkShare");
        String linkURL = arg.getString("linkShareURL");

        if (vid != null || uid != null) {
            // HIVE: message/write for uuid
            String message = arg.getString("message");
            // Rejected only when both ids are present and both equal "0". Example: vid "0" with
            // uid null passes this check.
            if (vid != null && uid != null && vid.equals("0") && uid.equals("0")) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }

            if (message == null) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }

            // linkShare requires a non-empty linkShareURL, even when invite is also set and the
            // link would not be added to the text.
            if (linkShare && (TextUtils.isEmpty(linkURL))) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }

            SocialHive.MessageContent messageContent = new SocialHive.MessageContent();
            // With linkShare and without invite, the message gets a newline followed by an anchor
            // tag. With URL U, the anchor's href is the openbrowser scheme address carrying U as
            // its url parameter, and the link text is U.
            if (linkShare && !invite)
                messageContent.setMessage(message + "\n" + "<a href='c2shub://openbrowser?url=" + linkURL + "'>" + linkURL + "</a>");
            else
                messageContent.setMessage(message);

            if (vid != null) {
                // An array of vids is joined with commas and the trailing comma removed, so
                // {"1","2"} becomes "1,2". An empty array makes substring(0, -1) throw, and the
                // catch turns that into InvalidArg.
                String vid_list = "";
                if (vid instanceof Object[]) {
                    try {
                        Object[] vidRawList = (Object[]) vid;
                        for (Object o : vidRawList) {

                            String v = (String)o;
                            vid_list += v + ",";
                        }

                        vid_list = vid_list.substring(0, vid_list.length() -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return new C2SModuleError("logincenter message error(InvalidArg Exception 1)", C2SModuleError.Code.InvalidArg);
                    }

                } else {
                    String v = (String) vid;
                    vid_list = v;
                }

                messageContent.setVid(vid_list);
            }

            if (uid != null) {
                String uid_list = "";
                if (uid instanceof Object[]) {
                    try {
                        Object[] uidRawList = (Object[]) uid;
                        for (Object o : uidRawList) {

                            String v = (String)o;
                            uid_list += v + ",";
                        }

                        uid_list = uid_list.substring(0, uid_list.length() -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return new C2SModuleError("logincenter message error(InvalidArg Exception 2)", C2SModuleError.Code.InvalidArg);
                    }
                } else {
                    String u = (String) uid;
                    uid_list = u;
                }

                messageContent.setUid(uid_list);
            }

            String imgUrl = arg.getString("imageURL");
            if (!TextUtils.isEmpty(imgUrl))
                messageContent.setImageUrl(imgUrl);

            String thumbUrl = arg.getString("thumbnailURL");
            if (!TextUtils.isEmpty(thumbUrl))
                messageContent.setThumbnailUrl(thumbUrl);

			messageContent.setUsePush(arg.getBoolean("usePush"));
			messageContent.setInvite(arg.getBoolean("invite"));

            // On success, cb does not receive the reply data. It receives the uid and vid lists
            // stored under the SocialKeys properties, split on commas, so "11,22" becomes
            // {"11","22"}.
            int res = SocialHiveImpl.INSTANCE.sendMessageEx(messageContent, new SocialHive.SendMessageListenerEx() {

                @Override
                public void onSendMessage(@NotNull ResultAPI result, @Nullable JSONObject data) {
                    if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {

                        StringTokenizer uidToken = new StringTokenizer(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getSOCIAL_MESSAGE_WRITE_UID_LIST()), ",");
                        StringTokenizer vidToken = new StringTokenizer(Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getSOCIAL_MESSAGE_WRITE_VID_LIST()), ",");
                        String[] uid_list = new String[uidToken.countTokens()];
                        String[] vid_list = new String[vidToken.countTokens()];
                        int i = 0;
                        while (uidToken.hasMoreTokens()) {
                            uid_list[i] = uidToken.nextToken();
                            i++;
                        }
                        i = 0;
                        while (vidToken.hasMoreTokens()) {
                            vid_list[i] = vidToken.nextToken();
                            i++;
                        }

                        C2SModuleArgument ret = new C2SModuleArgument();
                        ret.put("uid", uid_list);
                        ret.put("vid", vid_list);

                        C2SModuleCompletionHandlerList.Run(cb, ret, null);

                    } else {
                        C2SModuleCompletionHandlerList.Run(cb, null,
                                new C2SModuleError("message write error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
                    }
                }
            });

            // A negative start result is reported to cb right away, yet the method still returns
            // an empty error, so the caller learns of the failure only through cb.
            if (res < 0) {
                C2SModuleError error = new C2SModuleError("message write error(" + res + ")", C2SModuleError.Code.FailOperation);
                C2SModuleCompletionHandlerList.Run(cb, null, error);
            }

        } else if (facebookId != null || googleplusId != null || sinaweiboId != null) {
            // The ids are mutually exclusive. The check counts the non-null ones, so facebookId
            // together with sinaweiboId gives 2 and returns InvalidArg "service detection".
            String message = arg.getString("message");
            String service_ = "facebook";
            if (1 < ((facebookId != null)?1:0) + ((googleplusId != null)?1:0) + ((sinaweiboId != null)?1:0)) {
                return new C2SModuleError("service detection", C2SModuleError.Code.InvalidArg);
            }
            if (message == null) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }
            JSONObject jsonParam = new JSONObject();
            // Defaults to facebook with facebookId. The googleplus and sinaweibo ids replace both
            // the service name and the recipient, and only facebook is subject to the API level
            // gate.
            Object id = facebookId;
            if (facebookId != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
                }
            } else  if (googleplusId != null) {
                service_ = "googleplus";
                id = googleplusId;
            } else  if (sinaweiboId != null) {
                service_ = "sinaweibo";
                id = sinaweiboId;
            }
            if (id instanceof Object[]) {
                String joinedIds = "";
                boolean needComma = false;
                for(Object o : (Object[])id) {
                    if (needComma) {
                        joinedIds += ",";
                    }
                    joinedIds += o;
                    if (!needComma) {
                        needComma = true;
                    }
                }
                id = joinedIds;
            }
            try {
                jsonParam.put("message", message);
                jsonParam.put("to", id);
            } catch (JSONException e) {
                e.printStackTrace();
                return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
            }
            int res = libPeppermint.socialRequest(service_, "social/send_app_invitation", jsonParam, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, cb);
                }
            });

            if (res < 0) {
                return new C2SModuleError("message write error(" + res + ")", C2SModuleError.Code.FailOperation);
            }
        } else {

            // With no ids at all, only facebook with type "inviteDialog" and a message is
            // accepted; every other combination returns InvalidArg.
            if ("facebook".equals(service)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
                }
                if ("inviteDialog".equals(type)) {
                    String message = arg.getString("message");
                    if (message == null) {
                        return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
                    }
                    JSONObject jsonParam = new JSONObject();
                    try {
                        jsonParam.put("message", message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                    }
                    int res = libPeppermint.socialRequest("facebook", "social/invite_dialog", jsonParam, new PeppermintCallback() {
                        public void run(JSONObject data) {
                            FnHubFacebookCallback(data, cb);
                        }
                    });
                    if (res < 0) {
                        return new C2SModuleError("invite dialog call error(" + res + ")", C2SModuleError.Code.FailOperation);
                    }
                } else {
                    return new C2SModuleError("invalid argument (service:facebook)", C2SModuleError.Code.InvalidArg);
                }
            } else {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }
        }

        return new C2SModuleError();
    }

    @Override
    protected C2SModuleError PostInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {
        // Each service has its own required fields: googleplus needs a message, sinaweibo needs
        // title, image, appLinkURL and message, and facebook needs appLinkURL. Other services are
        // not checked and go straight to the wall post in PostInternalNext.
        String message = arg.getString("message");
        String service = arg.getString("service");
        String title = arg.getString("title");
        String image = arg.getString("image");
        String appLinkURL = arg.getString("appLinkURL");

        if ("googleplus".equals(service)) {
            if (message == null) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }
        } else if ("sinaweibo".equals(service)) {
            if (title == null || image == null || appLinkURL == null || message == null) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            }
        } else if ("facebook".equals(service)) {
            if (appLinkURL == null) {
                return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
                }
            }
        }

        // For sinaweibo with an image, the image is uploaded first. The upload reply resumes
        // PostInternalNext with the returned URL, so the share request is sent only after the
        // upload finishes.
        if ("sinaweibo".equals(service)) {
            String base64Image = null;
            Object imageRaw = arg.getObject("image");
            if (imageRaw != null) {
                boolean ret = false;
                // Accepted image forms are tried in order: a Bitmap is PNG-encoded and then
                // Base64-encoded, a byte[] is Base64-encoded directly, and a String is taken as
                // already encoded. Any other type returns InvalidArg.
                if (imageRaw instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) imageRaw;
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 0 has no effect. Base64.DEFAULT
                    // wraps the output with line breaks.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    byte[] byte_arr = stream.toByteArray();
                    base64Image = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                    ret = true;
                }
                if (!ret && (imageRaw instanceof byte[])) {
                    base64Image = Base64.encodeToString((byte[]) imageRaw, Base64.DEFAULT);
                    ret = true;
                }
                if (!ret && imageRaw instanceof String) {
                    base64Image = (String) imageRaw;
                    ret = true;
                }
                if (!ret) {
                    return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
                }
            }
            if (base64Image != null) {
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("image", base64Image);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                }
                // Bundles the original argument and handler, so the "upload/image_with_json"
                // branch of FnHubCallbackWithJSON can rebuild the arguments and continue the post.
                final C2SModuleSnsImageUploadParameter imageParam = new C2SModuleSnsImageUploadParameter();
                imageParam.arg = arg;
                imageParam.completionHandler = cb;
                int res = libPeppermint.asyncRequest("upload/image_with_json", jsonParam, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubCallbackWithJSON(data, imageParam);
                    }
                });
                if (res < 0) {
                    return new C2SModuleError("post error(" + res + ")", C2SModuleError.Code.FailOperation);
                }
                return new C2SModuleError();
            }
        }
        // Reached when no upload is needed: every service other than sinaweibo, and sinaweibo when
        // getObject("image") gives null.
        return PostInternalNext(arg, cb);
    }

    /**
     * Second stage of a post. The three named services send "social/share_app_activity" with
     * service-specific fields, and any other service, including null, writes to the wall with the
     * text plus an optional video and picture.
     */
    private C2SModuleError PostInternalNext(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {

        String message = arg.getString("message");
        String service = arg.getString("service");
        if ("facebook".equals(service) || "googleplus".equals(service) || "sinaweibo".equals(service)) {
            JSONObject jsonParam = new JSONObject();
            try {
                if ("googleplus".equals(service)) {
                    jsonParam.put("text", message);
                } else if ("facebook".equals(service)) {
                    jsonParam.put("link", arg.getString("appLinkURL"));
                } else {
                    // For sinaweibo, "picture" comes from imageURL, which the upload branch sets
                    // from the reply's img_url after removing the raw image.
                    jsonParam.put("name", arg.getString("title"));
                    jsonParam.put("description", message);
                    jsonParam.put("picture", arg.getString("imageURL"));
                    jsonParam.put("link", arg.getString("appLinkURL"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
            }

            int res = libPeppermint.socialRequest(service, "social/share_app_activity", jsonParam, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubFacebookCallback(data, cb);
                }
            });

            if (res < 0) {
                return new C2SModuleError("post error(" + res + ")", C2SModuleError.Code.FailOperation);
            }
        } else {

            String videoLink = arg.getString("videoURL");
            String imageLink = arg.getString("imageURL");
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("text", message);
                if (videoLink != null) jsonParam.put("video_link", videoLink);
                if (imageLink != null) jsonParam.put("picture", imageLink);
            } catch (JSONException e) {
                e.printStackTrace();
                return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
            }
            int res = libPeppermint.asyncRequest("wall/write", jsonParam, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubCallbackWithJSON(data, cb);
                }
            });
            if (res < 0) {
                return new C2SModuleError("post error(" + res + ")", C2SModuleError.Code.FailOperation);
            }
        }

        return new C2SModuleError();
    }

    @Override
    protected C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler cb) {
        // A message view for one user is selected by appending the uid: type "message" with uid
        // "42" opens "message/view/42". An empty uid keeps plain "message".
        String type = arg.getString("type");
        String uid = arg.getString("uid");


        if (type == null) {
            return new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
        }
        if (progressShow) {
            return new C2SModuleError("show proceed", C2SModuleError.Code.OperationPending);
        }

        if ("message".equals(type) && !TextUtils.isEmpty(uid)) {
            type = type + "/view/" + uid;
        }

        // Set only after both argument checks pass, so a rejected call never leaves the guard
        // stuck at true.
        progressShow = true;
        String queryDataString = "";
        try {
            queryDataString = arg.getString("queryData");
        } catch (Exception e) {
            e.printStackTrace();
        }
        int res = 0;
        // "chatbot" uses a dedicated dialog call with additionalInfo, which defaults to "". Every
        // other type is passed to showDialog together with queryData.
        if (type.equals("chatbot")) {
            String addInfo = arg.getString("additionalInfo");
            if (addInfo == null) {
                addInfo = "";
            }

            res = libPeppermint.showDialogForChatbot(addInfo, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubDialogCallback(data, cb);
                }
            });
        } else {
            res = libPeppermint.showDialog(type, queryDataString, new PeppermintCallback() {
                public void run(JSONObject data) {
                    FnHubDialogCallback(data, cb);
                }
            });
        }
        // A negative result means the dialog did not open. The guard is cleared here because
        // FnHubDialogCallback will not run to clear it.
        if (res < 0) {
            progressShow = false;
            return new C2SModuleError("show dialog error(" + res + ")", C2SModuleError.Code.FailOperation);
        }

        return new C2SModuleError();
    }

    @Override
    protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {
        // Both data and hash must be present. The upload reply is routed to the "savedata/upload"
        // branch, which calls cb with only an error or null.
        String data = arg.getString("data");
        String hash = arg.getString("hash");
        if (data == null || hash == null) {
            return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
        }
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("data", data);
            jsonParam.put("hash", hash);
        } catch (JSONException e) {
            e.printStackTrace();
            return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
        }
        int res = libPeppermint.asyncRequest("savedata/upload", jsonParam, new PeppermintCallback() {
            public void run(JSONObject data) {
                FnHubCallbackWithJSON(data, cb);
            }
        });
        if (res < 0) {
            return new C2SModuleError("save data error(" + res + ")", C2SModuleError.Code.FailOperation);
        }

        return new C2SModuleError();
    }

    @Override
    protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler cb) {

        // The download reply is handled by the "savedata/download" branch of
        // FnHubCallbackWithJSON. A retry_required flag turns into an OperationPending "retry"
        // error there.
        int res = libPeppermint.asyncRequest("savedata/download", null, new PeppermintCallback() {
            public void run(JSONObject data) {
                FnHubCallbackWithJSON(data, cb);
            }
        });

        if (res < 0) {
            return new C2SModuleError("load data error(" + res + ")", C2SModuleError.Code.FailOperation);
        }

        return new C2SModuleError();
    }

    /**
     *  @brief PGS 로그인 결과 처리 함수입니다
     *  @param arg			설정/입력 정보
     *  @param jsonData		넘겨 받은 JSON 데이터
     *  @param inObj		외부에서 넘겨 받은 객체
     *  @warning
     *  - isPGSLogin을 false로 설정하고 SocialInitialize 완료 핸들러를 꺼낸다.
     */
    private void FnPGSCallbackWithJSON(C2SModuleArgument arg, JSONObject jsonData, Object inObj) {
        C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
        // The caller's argument object is changed in place, so it shows isPGSLogin false after
        // this call.
        arg.put("isPGSLogin", false);
        completionHandlerList.Pop(C2SModuleApi.SocialInitialize, arg, null);
    }

    /**
     * Dispatcher for Peppermint replies, chosen by the reply's "type". inObj has to match the
     * branch: a C2SModuleCompletionHandler for most types, C2SModuleSnsImageUploadParameter for
     * "upload/image_with_json", and C2SModuleSnsInitCompletionHandler for "device/registered".
     */
    private void FnHubCallbackWithJSON(JSONObject jsonData, Object inObj) {

        LogE(jsonData.toString());

        C2SModuleArgument ret = null;
        C2SModuleError error = null;
        try {
            ret = new C2SModuleArgument(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
        }

        String api = ret.getString("type");
        // A non-zero error_code becomes a FailOperation named after it; for example 500 gives "hub
        // error(500)". Each branch below then reports or acts on this error.
        int res = ret.getInteger("error_code");
        if (res != 0) {
            error = new C2SModuleError("hub error(" + res + ")", C2SModuleError.Code.FailOperation);
        }
        // Successful guest creation chains a "guest/auth" request for the returned guest_uid and
        // passes the same inObj along, so that reply reaches this same cb. Failures clear
        // progressLogin and report type "guest".
        if ("guest/create".equals(api)) {

            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                // fail create
                progressLogin = false;
                C2SModuleArgument cArg = new C2SModuleArgument();
                cArg.put("type", "guest");
                C2SModuleCompletionHandlerList.Run(cb, cArg, error);
            } else {
                String guestUid = ret.getString("guest_uid");
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("guest_uid", guestUid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressLogin = false;
                    C2SModuleArgument cArg = new C2SModuleArgument();
                    cArg.put("type", "guest");
                    C2SModuleError cErr = new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
                    C2SModuleCompletionHandlerList.Run(cb, cArg, cErr);
                    return;
                }
                int res_ = libPeppermint.asyncRequest("guest/auth", jsonParam, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubCallbackWithJSON(data, inObj);
                    }
                });

                if (res_ < 0) {
                    // fail create
                    progressLogin = false;
                    C2SModuleArgument cArg = new C2SModuleArgument();
                    cArg.put("type", "guest");
                    C2SModuleError cErr = new C2SModuleError("fail guest auth", C2SModuleError.Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(cb, cArg, cErr);
                }
            }

        } else if ("guest/auth".equals(api)) {

            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            // Cleared before any outcome is reported, so a guest/auth reply always ends the login
            // in progress.
            progressLogin = false;
            if (error != null) {
                // fail guest auth
                C2SModuleArgument cArg = new C2SModuleArgument();
                cArg.put("type", "guest");
                C2SModuleCompletionHandlerList.Run(cb, cArg, error);
            } else {
                boolean isAuth = ret.getBoolean("is_auth");
                // A reply without an error code but with is_auth false is still reported as a
                // failure, using code Unknown.
                if (isAuth) {
                    // success guest auth
                    C2SModuleArgument cArg = new C2SModuleArgument();
                    cArg.put("type", "guest");
                    cArg.put("vid", new Auth.Account().getVid());
                    C2SModuleCompletionHandlerList.Run(cb, cArg, error);
                } else {
                    // fail guest auth
                    C2SModuleError e = new C2SModuleError("is auth:false", C2SModuleError.Code.Unknown);
                    C2SModuleArgument cArg = new C2SModuleArgument();
                    cArg.put("type", "guest");
                    cArg.put("vid", new Auth.Account().getVid());
                    C2SModuleCompletionHandlerList.Run(cb, cArg, e);
                }
            }
        } else if ("auth".equals(api)) {
            // The types handled this way ("auth", the three friends types, "logout",
            // "guest/acquire_uid" and "guest/bind") are only logged under LOG_TAG and never call
            // any handler.
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (auth)");
        } else if ("user/me/notifications".equals(api)) {

            // Stores the three counters in inherited fields, then fetches the user's own profile
            // and adds the counters to its first entry. The "user/me" branch reads the same fields
            // later.
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleCompletionHandlerList.Run(cb, null, error);
            }
            else {
                newMessageCount  = ret.getInteger("new_messages");
                newFriendCount   = ret.getInteger("new_friend_count");
                newRequestCount  = ret.getInteger("new_friend_request");

                SocialHiveImpl.INSTANCE.getMyProfileEx(new SocialHive.ProfileListener() {

                    @Override
                    public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> userInfoList) {
                        if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
                            C2SModuleArgument ret = new C2SModuleArgument();
                            if (userInfoList != null && userInfoList.get(0) != null) {
                                Object userList[] = new Object[1];
                                C2SModuleArgument userMap = ConvertUserInfoToDictionary(userInfoList.get(0));
                                userMap.put("newMessageCount", newMessageCount);
                                userMap.put("newFriendCount", newFriendCount);
                                userMap.put("newRequestCount", newRequestCount);
                                userList[0] = userMap;
                                ret.put("list", userList);
                                C2SModuleCompletionHandlerList.Run(cb, ret, null);
                            } else {
                                C2SModuleCompletionHandlerList.Run(cb, null, null);
                            }
                        } else {
                            C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("hub error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
                        }
                    }
                });
            }

        } else if ("user/me".equals(api) || "users".equals(api) || "user".equals(api) || api.startsWith("user/")) {
            // This test has to stay after the "user/me/notifications" branch, because
            // startsWith("user/") would also match that type.
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {

                C2SModuleCompletionHandlerList.Run(cb, null, error);

            } else {
                Object userInfoList[] = (Object[]) ret.getObject("user_list");
                C2SModuleArgument ret_ = new C2SModuleArgument();
                // Reads uid2vid while holding the vid2uid lock, which is the same lock the
                // "friends/facebook" branch holds while filling both maps.
                synchronized (vid2uid) {
                    if (userInfoList != null) {
                        // this is not user
                        Object vidUserCnt[] = new Object[userInfoList.length];
                        // Each array slot keeps its position. A user whose uid has no known vid
                        // leaves a null slot, so three users with the middle one unknown give
                        // {map, null, map}.
                        int i = 0;
                        for (Object userObject : userInfoList) {
                            C2SModuleArgument userMap = ConvertUserInfoToDictionary((C2SModuleArgument) userObject);
                            String vid = uid2vid.get(userMap.get("uid"));
                            if (!TextUtils.isEmpty(vid)) {
                                userMap.put("vid", vid);
                                vidUserCnt[i] = userMap;
                            }
                            i++;
                        }
                        ret_.put("list", vidUserCnt);
                    } else {
                        // this is user
                        Object vidUserCnt[] = new Object[1];
                        // Without "user_list" the reply itself is one user. Only "user/me" gets
                        // the counters, and vid is set even when the lookup finds nothing.
                        C2SModuleArgument userMap = ConvertUserInfoToDictionary(ret);
                        if ("user/me".equals(api)) {
                            userMap.put("newMessageCount", newMessageCount);
                            userMap.put("newFriendCount", newFriendCount);
                            userMap.put("newRequestCount", newRequestCount);
                        }
                        String vid = uid2vid.get(userMap.get("uid"));
                        userMap.put("vid", vid);
                        vidUserCnt[0] = userMap;
                        ret_.put("list", vidUserCnt);
                    }
                }

                C2SModuleCompletionHandlerList.Run(cb, ret_, error);
            }
        } else if ("friends".equals(api) || "friends/other".equals(api) || "friends/game".equals(api)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (friends, friends/other, friends/game)");
        } else if ("logout".equals(api)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (logout)");
        } else if ("guest/acquire_uid".equals(api)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/acquire_uid)");
        } else if ("guest/bind".equals(api)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/bind)");
        } else if ("message/write".equals(api)) {
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleCompletionHandlerList.Run(cb, null, error);
            } else {
                Object uidRaw = ret.getObject("uid");
                if (uidRaw == null) {
                    C2SModuleCompletionHandlerList.Run(cb, null, new C2SModuleError("vid or uid is missing", C2SModuleError.Code.FailOperation));
                } else {
                    // uid is a comma-separated string. Each uid is mapped to a vid and unknown
                    // uids are skipped, so "5,6" with only 5 known yields uid {"5","6"} and a
                    // single-entry vid array.
                    StringTokenizer uidToken = new StringTokenizer((String) uidRaw, ",");
                    String[] uid_list = new String[uidToken.countTokens()];
                    ArrayList<String> vidList = new ArrayList<String>();
                    int i = 0;
                    while (uidToken.hasMoreElements()) {
                        String uid_ = uidToken.nextToken();
                        uid_list[i++] = uid_;
                        String vid_ = uid2vid.get(uid_);
                        if (!TextUtils.isEmpty(vid_)) {
                            vidList.add(vid_);
                        }
                    }
                    String[] vid_list = new String[vidList.size()];
                    for (int j = 0; j < vid_list.length; j++) {
                        vid_list[j] = vidList.get(j);
                    }
                    Object[] uidArray = null;
                    if (!(uidRaw instanceof Object[])) {
                        uidArray = new Object[] { uidRaw };
                    }

                    C2SModuleArgument cArg = new C2SModuleArgument();
                    cArg.put("uid", uid_list);
                    cArg.put("vid", vid_list);
                    C2SModuleCompletionHandlerList.Run(cb, cArg, error);
                }
            }
        } else if ("wall/write".equals(api) || "wall/write_by_user".equals(api)) {
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            C2SModuleCompletionHandlerList.Run(cb, null, error);
        } else if ("upload/image_with_json".equals(api)) {
            // Continues a sinaweibo post. The original arguments are copied, "image" is replaced
            // by the uploaded "imageURL", and PostInternalNext sends the share with the same
            // handler.
            C2SModuleSnsImageUploadParameter imgParam = (C2SModuleSnsImageUploadParameter) inObj;
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) imgParam.completionHandler;
            if (error != null) {
                C2SModuleCompletionHandlerList.Run(cb, null, error);
            } else {
                String imageUrl = ret.getString("img_url");
                C2SModuleArgument arg = new C2SModuleArgument((C2SModuleArgument) imgParam.arg);
                arg.remove("image");
                arg.put("imageURL", imageUrl);
                PostInternalNext(arg, cb);
            }
        } else if ("device/registered".equals(api)) {
            // Sets social.isAuthorized from "is_registered", forcing it to false on an error.
            // onComplete is then called directly on the callback's thread rather than through Run.
            if (error != null) {
                social.isAuthorized = false;
            } else {
                social.isAuthorized = ret.getBoolean("is_registered");
            }
            C2SModuleSnsInitCompletionHandler cb = (C2SModuleSnsInitCompletionHandler) inObj;
            cb.onComplete(error);
        } else if ("savedata/upload".equals(api)) {
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            C2SModuleCompletionHandlerList.Run(cb, null, error);
        } else if ("savedata/download".equals(api)) {
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;

            if (error == null) {
                // retry_required turns into an OperationPending "retry" error. Otherwise missing
                // data or hash become "", and the early return stops the final Run below from
                // reporting a second time.
                boolean retryFlag = ret.getBoolean("retry_required");
                if (retryFlag) {
                    error = new C2SModuleError("retry", C2SModuleError.Code.OperationPending);
                } else {
                    String data = ret.getString("data");
                    String hash = ret.getString("hash");

                    data = (data == null) ? "" : data;
                    hash = (hash == null) ? "" : hash;
                    C2SModuleArgument cArg = new C2SModuleArgument();
                    cArg.putData("data", data);
                    cArg.putData("hash", hash);
                    C2SModuleCompletionHandlerList.Run(cb, cArg, null);
                    return;
                }
            }
            C2SModuleCompletionHandlerList.Run(cb, null, error);
        } else if ("message/get_invitations".equals(api)) {
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument cArg = new C2SModuleArgument();
                cArg.put("type", "getInvitations");
                C2SModuleCompletionHandlerList.Run(cb, cArg, error);
            } else {
                Object[] messages = new Object[]{};
                try {
                    // messages starts as an empty array, so a value of another type that fails the
                    // cast leaves an empty list rather than aborting the report.
                    messages = (Object[]) ret.getObject("messages");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                C2SModuleArgument cArg = new C2SModuleArgument();
                cArg.put("type", "getInvitations");
                cArg.put("messages", messages);
                C2SModuleCompletionHandlerList.Run(cb, cArg, error);
            }
        } else if ("message/noticount".equals(api)) {
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument cArg = new C2SModuleArgument();
                cArg.put("type", "message");
                C2SModuleCompletionHandlerList.Run(cb, cArg, error);
            } else {
                try{
                    // Reads messages_count from the nested "data" object. Any exception, such as a
                    // missing key or a non-object value, is reported as FailOperation with
                    // "messages data is null.".
                    JSONObject data = ((C2SModuleArgument) ret.getObject("data")).toJSONObject();
                    if(data != null){
                        int messageCount = data.getInt("messages_count");
                        C2SModuleArgument cArg = new C2SModuleArgument();
                        cArg.put("type", "message");
                        cArg.put("messageCount", messageCount);
                        C2SModuleCompletionHandlerList.Run(cb, cArg, error);
                    }else{
                        error = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
                        C2SModuleCompletionHandlerList.Run(cb, null, error);
                    }
                } catch(Exception e){
                    error = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
                    C2SModuleCompletionHandlerList.Run(cb, null, error);
                    return;
                }
            }
        } else if ("friends/facebook".equals(api)) {
            final C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument cArg = new C2SModuleArgument();
                cArg.put("service", "facebook");
                cArg.put("type", "friendsList");
                C2SModuleCompletionHandlerList.Run(cb, cArg, error);
            } else {
                final ArrayList<String> uidList = new ArrayList<String>();
                // Collects each friend's uid from the reply's "data" entries, in order, and asks
                // SocialHiveImpl to resolve them. The listener pairs the returned list with
                // uidList index by index, so entry i of vidList is taken as the vid for uid i.
                final Object[] facebookFriendList = (Object[]) ret.getObject("data");
                for (Object o: facebookFriendList) {
                    uidList.add(((C2SModuleArgument)o).getString("uid"));
                }
                SocialHiveImpl.INSTANCE.getUidFromVid(uidList, new SocialHive.GetVidListener() {
                    @Override
                    public void onComplete(@NotNull ResultAPI result, @Nullable ArrayList<String> vidList) {
                        if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS() && vidList != null) {

                            LinkedList<Object> friendList = new LinkedList<Object>();

                            // Under the vid2uid lock, both maps are filled in both directions, and
                            // then the friend entries are built from the reply. A friend whose uid
                            // maps to an empty or missing vid gets "0", and a missing name or
                            // picture becomes "".
                            synchronized (vid2uid) {
                                for (int i = 0; i < uidList.size(); i++) {
                                    String uid_ = uidList.get(i);
                                    String vid_ = vidList.get(i);
                                    uid2vid.put(uid_, vid_);
                                    vid2uid.put(vid_, uid_);
                                }
                                for (int i = 0; i < facebookFriendList.length; i++) {
                                    C2SModuleArgument facebookFriendInfo = (C2SModuleArgument) facebookFriendList[i];
                                    String uid_ = facebookFriendInfo.getString("uid");
                                    String vid_ = uid2vid.get(uid_);
                                    String name_ = facebookFriendInfo.getString("name");
                                    String picture_ = facebookFriendInfo.getString("picture");
                                    vid_ = (TextUtils.isEmpty(vid_)) ? "0" : vid_;
                                    String appScopedId_ = facebookFriendInfo.getString("app_scoped_id");

                                    C2SModuleArgument friendInfo = new C2SModuleArgument();
                                    friendInfo.put("vid", vid_);
                                    friendInfo.put("uid", uid_);
                                    name_ = (TextUtils.isEmpty(name_)) ? "" : name_;
                                    friendInfo.put("fbUserName", name_);
                                    picture_ = (TextUtils.isEmpty(picture_)) ? "" : picture_;
                                    friendInfo.put("fbProfileImageURL", picture_);
                                    friendInfo.put("appScopedId", appScopedId_);

                                    friendList.add(friendInfo);

                                }
                            }

                            C2SModuleArgument cArg = new C2SModuleArgument();
                            cArg.put("service", "facebook");
                            cArg.put("type", "friendsList");
                            cArg.put("list", friendList.toArray(new Object[friendList.size()]));
                            C2SModuleCompletionHandlerList.Run(cb, cArg, null);

                        } else {
                            C2SModuleError error = new C2SModuleError("logincenter friends getvid error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
                            C2SModuleCompletionHandlerList.Run(cb, null, error);
                        }
                    }
                });
            }
        }


    }

    private void FnHubGoogleplusCallback(JSONObject jsonData, Object inObj) {
        // Same reply parsing as FnHubFacebookCallback, but here code 2004 maps to CancelOperation;
        // only "social/connect" is acted on.
        LogE(jsonData.toString());

        C2SModuleArgument ret = null;
        C2SModuleError error = null;
        try {
            ret = new C2SModuleArgument(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
        }
        String service = ret.getString("service");
        String api = ret.getString("type");
        int res = ret.getInteger("error_code");
        String error_message = ret.getString("error_msg");
        if (res != 0) {
            if (2004 == res) {
                // 2004 means user has cancelled the operation. Not a error!
                error = new C2SModuleError("hub error(" + res + "), " + error_message, C2SModuleError.Code.CancelOperation);
            } else {
                error = new C2SModuleError("hub error(" + res + "), " + error_message, C2SModuleError.Code.FailOperation);
            }
        }

        if ("social/connect".equals(api)) {
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            // Error code 1300 starts PGSLoginProc with a null argument instead of reporting to cb.
            // Every other outcome reports service and type "connect" together with the error, if
            // any.
            if(1300 == res)	{
                C2SModuleSns.PGSLoginProc((C2SModuleArgument)null);
            } else if (error != null) {
                C2SModuleArgument friends = new C2SModuleArgument();
                friends.put("service", service);
                friends.put("type", "connect");
                C2SModuleCompletionHandlerList.Run(cb, friends, error);
            } else {
                C2SModuleArgument friends = new C2SModuleArgument();
                friends.put("service", service);
                friends.put("type", "connect");
                C2SModuleCompletionHandlerList.Run(cb, friends, error);
            }
        }
    }

    private void FnHubFacebookCallback(JSONObject jsonData, Object inObj) {

        LogE(jsonData.toString());

        C2SModuleArgument ret = null;
        C2SModuleError error = null;
        try {
            ret = new C2SModuleArgument(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            error = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
        }
        // service, type, error_code and error_msg come from the parsed reply. A non-zero code
        // becomes an error whose text includes error_msg; code 3000 maps to CancelOperation
        // instead of FailOperation.
        String service = ret.getString("service");
        String api = ret.getString("type");
        int res = ret.getInteger("error_code");
        String error_message = ret.getString("error_msg");
        if (res != 0) {
            if (3000 == res) {
                // 3000 means user has cancelled the operation. Not a error!!!
                error = new C2SModuleError("hub error(" + res + "), " + error_message, C2SModuleError.Code.CancelOperation);
            } else {
                error = new C2SModuleError("hub error(" + res + "), " + error_message, C2SModuleError.Code.FailOperation);
            }
        }
        if ("social/request_invitation_list".equals(api)) {

            // On error the result still carries empty "other" and "game" entries. On success only
            // "other" is filled, with facebookId, nickName and profileImageURL per user, plus
            // country when present.
            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument friends = new C2SModuleArgument();
                friends.put("service", service);
                friends.put("other", new C2SModuleArgument());
                friends.put("game", new C2SModuleArgument());
                C2SModuleCompletionHandlerList.Run(cb, friends, error);
            } else {
                Object[] allFriendsList = (Object[]) ret.getObject("users");
                LinkedList<Object> countFriendListCnt = new LinkedList<Object>();
                for (int i = 0; i < allFriendsList.length; i++) {
                    C2SModuleArgument friendInfo = (C2SModuleArgument) allFriendsList[i];
                    C2SModuleArgument userInfo = new C2SModuleArgument();

                    userInfo.put("facebookId", friendInfo.getString("uid"));
                    userInfo.put("nickName", friendInfo.getString("name"));
                    if (friendInfo.getString("country") != null)
                        userInfo.put("country", friendInfo.getString("country"));
                    userInfo.put("profileImageURL", friendInfo.getString("picture"));
                    countFriendListCnt.add(userInfo);
                }
                C2SModuleArgument friends = new C2SModuleArgument();
                friends.put("game", new C2SModuleArgument());
                friends.put("other", countFriendListCnt.toArray(new Object[countFriendListCnt.size()]));
                friends.put("service", service);
                C2SModuleCompletionHandlerList.Run(cb, friends, error);
            }
        } else if ("social/send_app_invitation".equals(api) || "social/invite_dialog".equals(api)) {

            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument friends = new C2SModuleArgument();
                friends.put("service", service);
                C2SModuleCompletionHandlerList.Run(cb, friends, error);
            } else {
                // receivers defaults to an empty array, and a cast failure is only printed. The
                // list is returned under "facebookId" for both the invitation and the
                // invite-dialog replies.
                Object[] facebookIdList = new Object[0];
                try {
                    facebookIdList = (Object[]) ret.getObject("receivers");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                C2SModuleArgument friends = new C2SModuleArgument();
                friends.put("service", service);
                friends.put("facebookId", facebookIdList);
                C2SModuleCompletionHandlerList.Run(cb, friends, error);
            }
        } else if ("social/received_invite".equals(api)) {

            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument friends = new C2SModuleArgument();
                friends.put("service", service);
                friends.put("type", "receivedInvite");
                C2SModuleCompletionHandlerList.Run(cb, friends, error);
            } else {
                C2SModuleArgument friends = new C2SModuleArgument();
                // The reply's "data" value is passed through unchanged as "receivedInvite".
                Object havingReceived = ret.getObject("data");
                friends.put("receivedInvite", havingReceived);
                friends.put("service", service);
                friends.put("type", "receivedInvite");
                C2SModuleCompletionHandlerList.Run(cb, friends, error);
            }
        } else if ("social/user_profile_image".equals(api)) {

            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                userInfo.put("service", service);

                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            } else {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                userInfo.put("url", ret.getObject("url"));
                userInfo.put("service", service);

                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            }
        } else if ("social/request_user_profile".equals(api)) {

            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                userInfo.put("service", service);

                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            } else {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                try {
                    // Reads straight from the raw jsonData rather than from the parsed ret.
                    // Gender, language and country are always JSON nulls, email is renamed
                    // "e-mail", and a missing "uid" sends the partly filled map to cb together
                    // with an error.
                    userInfo.put("uid", jsonData.get("uid"));
                    if (jsonData.has("email")) userInfo.put("e-mail", jsonData.getString("email"));
                    userInfo.put("gender", JSONObject.NULL);
                    userInfo.put("language", JSONObject.NULL);
                    userInfo.put("country", JSONObject.NULL);
                    if (jsonData.has("screen_name")) userInfo.put("screen_name", jsonData.getString("screen_name"));
                    if (jsonData.has("username")) userInfo.put("username", jsonData.getString("username"));
                    if (jsonData.has("second_email")) userInfo.put("second_email", jsonData.getString("second_email"));
                    if (jsonData.has("about")) userInfo.put("about", jsonData.getString("about"));
                    userInfo.put("service", service);
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = new C2SModuleError("request user profile error", C2SModuleError.Code.FailOperation);
                }

                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            }
        } else if ("social/logout".equals(api)) {

            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                userInfo.put("service", service);

                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            } else {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                userInfo.put("service", service);
                try {
                    // Only result 1 counts as true; any other number gives false, and a missing
                    // "result" key produces a FailOperation error.
                    if (jsonData.getInt("result") == 1) {
                        userInfo.putData("result", true);
                    } else {
                        userInfo.putData("result", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = new C2SModuleError("facebook request error. (logout)", C2SModuleError.Code.FailOperation);
                }


                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            }
        } else if ("social/is_authorized".equals(api)) {

            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                userInfo.put("service", service);

                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            } else {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                userInfo.put("service", service);
                try {
                    // Only is_authorized 1 counts as true; a missing key produces a FailOperation
                    // error, and cb still gets the service name.
                    if (jsonData.getInt("is_authorized") == 1) {
                        userInfo.putData("isAuthorized", true);
                    } else {
                        userInfo.putData("isAuthorized", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = new C2SModuleError("facebook request error. (authorized)", C2SModuleError.Code.FailOperation);
                }
                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            }
        } else if ("social/share_app_activity".equals(api)) {

            C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                userInfo.put("service", service);

                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            } else {
                C2SModuleArgument userInfo = new C2SModuleArgument();
                userInfo.put("service", service);
                C2SModuleCompletionHandlerList.Run(cb, userInfo, error);
            }
        } else if ("social/request_user_token".equals(api)) {
            // On success the whole token reply is forwarded as the body of a "friends/facebook"
            // request. The same inObj is passed along, so the friend list built by
            // FnHubCallbackWithJSON reaches this cb.
            final C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
            if (error != null) {
                C2SModuleArgument friends = new C2SModuleArgument();
                friends.put("service", service);
                friends.put("type", "friendsList");
                C2SModuleCompletionHandlerList.Run(cb, friends, error);
            } else {
                int result = libPeppermint.asyncRequest("friends/facebook", jsonData, new PeppermintCallback() {
                    public void run(JSONObject data) {
                        FnHubCallbackWithJSON(data, inObj);
                    }
                });
                // A negative start result is reported at once with the same service and type keys
                // that the error path above uses.
                if (result < 0) {
                    C2SModuleError cErr = new C2SModuleError("friends/facebook asyncRequest error(" + result + ")", C2SModuleError.Code.FailOperation);
                    C2SModuleArgument cArg = new C2SModuleArgument();
                    cArg.put("service", service);
                    cArg.put("type", "friendsList");
                    C2SModuleCompletionHandlerList.Run(cb, cArg, cErr);
                }

            }
        }
    }

    /**
     * Every dialog reply, whatever its content, clears progressShow and calls cb with neither data
     * nor error.
     */
    private void FnHubDialogCallback(JSONObject jsonData, Object inObj) {
        progressShow = false;
        C2SModuleCompletionHandler cb = (C2SModuleCompletionHandler) inObj;
        C2SModuleCompletionHandlerList.Run(cb, null, null);
    }

    /**
     * Renames reply fields to this module's keys: id becomes nickName, name becomes alias and
     * picture becomes profileImageURL. The first six keys are always written, possibly as null;
     * birthDay, facebookId, e-mail and gender are added only when present.
     */
    private C2SModuleArgument ConvertUserInfoToDictionary(C2SModuleArgument userInfo) {
        C2SModuleArgument userInfoData;
        userInfoData = new C2SModuleArgument();
        userInfoData.put("uid",  userInfo.getObject("uid"));
        userInfoData.put("nickName", userInfo.getObject("id"));
        userInfoData.put("alias",  userInfo.getObject("name"));
        userInfoData.put("profileImageURL",  userInfo.getObject("picture"));
        userInfoData.put("country",  userInfo.getObject("country"));
        userInfoData.put("comment",  userInfo.getObject("comment"));

        String birthday = userInfo.getString("birthday");
        if (birthday != null) userInfoData.put("birthDay", birthday);

        String fbid = userInfo.getString("fbid");
        if (fbid != null) userInfoData.put("facebookId", fbid);

        String email = userInfo.getString("email");
        if (email != null) userInfoData.put("e-mail", email);

        String gender = userInfo.getString("gender");
        if (gender != null) userInfoData.put("gender", gender);

        return userInfoData;
    }

    /**
     * Produces the same key set as the argument-based overload, so SocialHive profiles and
     * Peppermint replies give callers identically shaped user dictionaries.
     */
    private C2SModuleArgument ConvertUserInfoToDictionary(SocialHive.ProfileHive userInfo) {
        C2SModuleArgument userInfoData;
        userInfoData = new C2SModuleArgument();
        userInfoData.put("uid",  userInfo.getUid());
        userInfoData.put("nickName", userInfo.getIdentifier());
        userInfoData.put("alias",  userInfo.getUserName());
        userInfoData.put("profileImageURL",  userInfo.getProfileImageUrl());
        userInfoData.put("country",  userInfo.getCountry());
        userInfoData.put("comment",  userInfo.getComment());

        String birthday = userInfo.getBirthday();
        if (birthday != null) userInfoData.put("birthDay", birthday);

        String fbid = userInfo.getFacebookId();
        if (fbid != null) userInfoData.put("facebookId", fbid);

        String email = userInfo.getEmail();
        if (email != null) userInfoData.put("e-mail", email);

        String gender = userInfo.getGender();
        if (gender != null) userInfoData.put("gender", gender);

        return userInfoData;
    }

    /**
     * Carrier for the image-upload continuation. Both fields are typed Object and cast back in the
     * "upload/image_with_json" branch.
     */
    private class C2SModuleSnsImageUploadParameter {
        public Object arg;
        public Object completionHandler;
    }


    /**
     * Copies errno, vid, sessionkey and the six block_* fields into a new ResponseLoginData. All
     * other fields of the result keep their defaults.
     */
    private C2SModuleNetwork.ResponseLoginData convertResponseUpdateDataToResponseLoginData(C2SModuleNetwork.ResponseUpdateData ResultAPIData) {
        C2SModuleNetwork.ResponseLoginData res = new C2SModuleNetwork.ResponseLoginData();

        res.errno = ResultAPIData.errno;

        res.vid = ResultAPIData.vid;
        res.sessionkey = ResultAPIData.sessionkey;

        res.block_title = ResultAPIData.block_title;
        res.block_message = ResultAPIData.block_message;
        res.block_button = ResultAPIData.block_button;
        res.block_action = ResultAPIData.block_action;
        res.block_customerLink = ResultAPIData.block_customerLink;
        res.block_customerButton = ResultAPIData.block_customerButton;

        return res;
    }

    /**
     * Writes at error level under the inherited TAG, and only while isShowLog is true; the reply
     * dispatchers pass the full reply JSON through it.
     */
    private void LogE(String message) {
        if (isShowLog) {
            Log.e(TAG, message);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////
    /** @name Manage the Internal UnImplemnted Event
     */
    //@{

    /**
     * Event Callback on the moment of onStartInternal in onStart which is a LifeCycle of android
     */
    @Override
    public void onStartInternal() {
    }

    /**
     * Event Callback on the moment of onRestartInternal in onRestart which is a LifeCycle of android
     */
    @Override
    public void onRestartInternal() {
    }


    /**
     * Event Callback on the moment of onResumeInternal in onResume which is a LifeCycle of android
     */
    @Override
    public void onResumeInternal() {
    }


    /**
     * Event Callback on the moment of onPauseInternal in onPause which is a LifeCycle of android
     */
    @Override
    public void onPauseInternal() {
    }


    /**
     * Event Callback on the moment of onStopInternal in onStop which is a LifeCycle of android
     */
    @Override
    public void onStopInternal() {
    }


    /**
     * Event Callback on the moment of onDestroyInternal in onDestroy which is a LifeCycle of android
     */
    @Override
    public void onDestroyInternal() {
    }


    /**
     * Focus changes need no handling here; like the other lifecycle overrides in this block, it is
     * empty.
     */
    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
    }


    /**
     * Event Callback on the moment of onNewIntentInternal in onNewIntent which is a LifeCycle of android. OnNewIntent is called if the orignal activity is running.
     */
    @Override
    public void onNewIntentInternal(Intent i) {
    }


    /**
     * Event Callback onActivityResultInternal on the moment of startActivityForResult of each LifeCycle of android unimplement.
     */
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed in the permission request.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    //@}
}
