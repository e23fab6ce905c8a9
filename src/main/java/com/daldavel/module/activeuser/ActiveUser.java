package com.daldavel.module.activeuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.manager.ModuleManager;
import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.Permission;
import com.galvivo.PlatformHelper;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.auth.AuthNetwork;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.prilerex.hivecore.Configuration;
import com.prilerex.hiveprotocol.activeuser.GetNotice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The module layer's "active user" library: starts the v1 SDK (device id, terms, notice) through
 * AuthImpl and hands the results to the module's notifiers and callbacks.
 */
public class ActiveUser {
    private static final String TAG = "ActiveUser";

    /** Result of showNoticePopup. */
    public enum POPUP_STATE {
        /**
         * getValue gives 0, 1 and 2 in this order; keep these numbers when adding states.
         */
        CLOSE(0), UNSHOWN(1), ERROR(2);

        private final int value;
        POPUP_STATE(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /** Result of getNoticePopupInfo: whether a notice is waiting to be shown. */
    public enum SHOW_POPUP {
        SHOW(0), NOT_SHOW(1), ERROR(2);

        private final int value;
        SHOW_POPUP(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /** Result of requestUserPermissions. */
    public enum REQUEST_PERMISSION_STATE {
        SUCCESS, ERROR, WRONG_TYPE_DATA, NOT_SUPPORT_OS_VERSION
    }

    public interface NoticeShowPopupCBWithData {
        void noticeShowPopupCBWithData(POPUP_STATE state);
    }

    public interface NoticePopupInfoCBWithData {
        void noticePopupInfoCBWithData(SHOW_POPUP state, String jsonData);
    }

    public interface PermissionViewDataCBWithData {
        void permissionViewDataCBWithData(String viewData);
    }

    public interface RequestPermissionCBWithData {
        void requestPermissionCBWithData(REQUEST_PERMISSION_STATE state, String grantedData, String deniedData);
    }

    private final Activity activity;
    /**
     * Off until setLogged(true); log() drops every message before that.
     */
    private boolean isLogged = false;
    private ActiveUserNotifier activeUserNotifier = null;
    private UserAgreeNotifier userAgreeNotifier = null;

    public ActiveUser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Static, so it needs no instance; start treats an empty value as failure.
     */
    public static String getDID() {
        return AuthImpl.INSTANCE.getDID();
    }

    public void setServerId(String serverId) {
        ConfigurationImpl.INSTANCE.setServerId(serverId);
    }

    public void setGameLanguage(String gameLanguage) {
        ConfigurationImpl.INSTANCE.setHiveLanguage(gameLanguage);
    }

    public void setLogged(boolean logged) {
        isLogged = logged;
    }

    public void setActiveUserNotifier(ActiveUserNotifier notifier) {
        activeUserNotifier = notifier;
    }

    public void setUserAgreeNotifier(UserAgreeNotifier notifier) {
        userAgreeNotifier = notifier;
        // Registered anew on each call; the listener reads the field when the result comes, so a
        // null notifier silences results.
        AuthImpl.INSTANCE.setUserAgreeListener(new AuthImpl.UserAgreeListener() {
            @Override
            public void onUserAgreeResult(int callbackMsg) {
                if (userAgreeNotifier != null)
                    userAgreeNotifier.onUserAgreeResult(callbackMsg);
            }
        });
    }

    public void setEnableRequestStoragePermission() {
        AuthImpl.INSTANCE.setEnableRequestStoragePermission();
    }

    public void setIsShowPermissionView(boolean isShow) {
        AuthImpl.INSTANCE.setPermissionViewState(isShow);
    }

    public void start() {
        start(ModuleManager.SERVER_STATE.LIVE_SERVER, true);
    }

    public void start(ModuleManager.SERVER_STATE state) {
        start(state, true);
    }

    /**
     * Initializes the v1 SDK on the zone of the given server; the notifier gets 0 when a device id
     * was obtained, the failing code otherwise.
     */
    public void start(ModuleManager.SERVER_STATE state, boolean showNotice) {
        Configuration.ZoneType zone;
        // STAGING and DEV both map to the TEST zone. Any other state keeps the zone already
        // configured. A null state throws.
        switch (state) {
            case SANDBOX_SERVER:
                zone = Configuration.ZoneType.SANDBOX;
                break;
            case STAGING_SERVER:
            case DEV_SERVER:
                zone = Configuration.ZoneType.TEST;
                break;
            case LIVE_SERVER:
                zone = Configuration.ZoneType.REAL;
                break;
            default:
                zone = ConfigurationImpl.INSTANCE.getZone();
                break;
        }
        log("start " + state + " zone " + zone + " showNotice " + showNotice);
        // Set before initializeV1 so this start already uses it.
        AuthImpl.INSTANCE.setShowNotice(showNotice);
        AuthImpl.INSTANCE.initializeV1(zone, new Auth.AuthInitializeListener() {
            @Override
            public void onAuthInitialize(ResultAPI result, Auth.AuthInitResult authInitResult) {
                log("start result " + result);
                // 0 only when initialization succeeded and a device id exists. A failure with
                // error code 0, or a success without a device id, becomes -1, so 0 never means
                // failure.
                int status = 0;
                if (!result.isSuccess())
                    status = result.getErrorCode() != 0 ? result.getErrorCode() : -1;
                else if (TextUtils.isEmpty(getDID()))
                    status = -1;
                if (activeUserNotifier != null)
                    activeUserNotifier.onActiveUserResult(status);
            }
        }, null);
    }

    public void showUserAgreeTerms() {
        AuthImpl.INSTANCE.showTerms(new TermsListener());
    }

    public void showUserAgreeTerms(String redirectURL) {
        AuthImpl.INSTANCE.showTerms(redirectURL, new TermsListener());
    }

    /**
     * Shared by both showUserAgreeTerms forms; it answers through the completion handler queue,
     * not through the notifiers.
     */
    private class TermsListener implements Auth.AuthShowTermsListener {
        @Override
        public void onAuthShowTerms(ResultAPI result) {
            log("showUserAgreeTerms result " + result);
            // C2SModuleSocial.Show queued its handler under SocialShow for the terms.
            C2SModuleArgument args = new C2SModuleArgument();
            args.put("type", "terms");
            // Success pops with a null error; any failure becomes FailOperation, and the SDK's own
            // code is not passed on.
            C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, args,
                    result.isSuccess() ? null : new C2SModuleError("C2SSocialShow terms error", C2SModuleError.Code.FailOperation));
        }
    }

    /** Forgets the stored agreement, so the terms are asked again at the next start. */
    public void resetUserAgree() {
        Property property = Property.Companion.getINSTANCE();
        property.removeValue(AuthKeys.AGREEMENT_PRIVACY_STATE);
        property.removeValue(AuthKeys.AGREEMENT_SCHEME_DATA);
        property.removeValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA);
        property.removeValue(AuthKeys.AGREEMENT_EX_STATE);
        property.removeValue(AuthKeys.AGREEMENT_AGREED_EVER);
        property.removeValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID);
        // Saves the removals in one write, after all six keys are gone.
        property.writeProperties();
    }

    /** Asks the server for its notices (get_notice); a null array means the request failed. */
    private void requestNotices(final Function1<JSONArray, Unit> callback) {
        AuthNetwork.ActiveUser.INSTANCE.getNotice().request(new Function1<GetNotice, Unit>() {
            @Override
            public Unit invoke(GetNotice getNotice) {
                GetNotice.GetNoticeResponse response = getNotice.getResponse();
                if (!response.isSuccess()) {
                    log("get_notice failed " + response);
                    return callback.invoke(null);
                }
                JSONArray notices = response.getNoticeJSONArray();
                // Null is kept for failure only; a success without notices becomes an empty array,
                // so callers can tell ERROR from nothing to show.
                return callback.invoke(notices != null ? notices : new JSONArray());
            }
        });
    }

    /** Tells whether a notice is waiting; the data is {"notice":[...]} as the server gave it. */
    public void getNoticePopupInfo(final NoticePopupInfoCBWithData cb) {
        requestNotices(new Function1<JSONArray, Unit>() {
            @Override
            public Unit invoke(JSONArray notices) {
                if (notices == null) {
                    cb.noticePopupInfoCBWithData(SHOW_POPUP.ERROR, null);
                } else if (notices.length() == 0) {
                    cb.noticePopupInfoCBWithData(SHOW_POPUP.NOT_SHOW, null);
                } else {
                    JSONObject data = new JSONObject();
                    // If the put fails, SHOW still goes out, with "{}" as data.
                    try {
                        data.put("notice", notices);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cb.noticePopupInfoCBWithData(SHOW_POPUP.SHOW, data.toString());
                }
                return Unit.INSTANCE;
            }
        });
    }

    /** Shows the first waiting notice in a dialog: CLOSE when it is dismissed, UNSHOWN when there is none. */
    public void showNoticePopup(final NoticeShowPopupCBWithData cb) {
        requestNotices(new Function1<JSONArray, Unit>() {
            @Override
            public Unit invoke(final JSONArray notices) {
                if (notices == null) {
                    cb.noticeShowPopupCBWithData(POPUP_STATE.ERROR);
                    return Unit.INSTANCE;
                }
                // Only the first notice is shown. An empty array, or a first entry that is not an
                // object, gives UNSHOWN.
                final JSONObject notice = notices.optJSONObject(0);
                if (notice == null) {
                    cb.noticeShowPopupCBWithData(POPUP_STATE.UNSHOWN);
                    return Unit.INSTANCE;
                }
                // The dialog is built on the main thread; the network answer's thread is not
                // assumed to be it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Prefer the activity in front now; fall back to the constructor's
                        // activity when there is none.
                        Activity current = HiveActivity.INSTANCE.getRecentActivity();
                        // An empty button text falls back to "OK".
                        String button = notice.optString("button");
                        new AlertDialog.Builder(current != null ? current : activity)
                                .setTitle(notice.optString("title"))
                                .setMessage(notice.optString("message"))
                                .setPositiveButton(button.isEmpty() ? "OK" : button, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Dismiss covers the button, back and a touch outside, so
                                        // CLOSE is sent once for each dialog.
                                        cb.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
                                    }
                                })
                                .show();
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    /** The permission view's data as JSON text, or null when there is none. */
    public void requestPermissionViewData(final PermissionViewDataCBWithData cb) {
        AuthImpl.INSTANCE.requestPermissionViewData(new Permission.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI result, Permission.PermissionViewData viewData) {
                // A failed request and a success without data look the same to the callback: null.
                if (!result.isSuccess() || viewData == null) {
                    cb.permissionViewDataCBWithData(null);
                    return;
                }
                JSONObject json = new JSONObject();
                // A failing put keeps the keys added before it; that partial JSON is still sent.
                try {
                    json.put("contents", viewData.getContents());
                    json.put("permissions", toJSONArray(viewData.getPermissions()));
                    json.put("commons", toJSONArray(viewData.getCommons()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cb.permissionViewDataCBWithData(json.toString());
            }
        });
    }

    private static JSONArray toJSONArray(List<Permission.PermissionViewUnitData> units) throws Exception {
        JSONArray array = new JSONArray();
        // A null list makes this loop throw; the caller's catch then sends the partial JSON.
        for (Permission.PermissionViewUnitData unit : units) {
            JSONObject item = new JSONObject();
            item.put("title", unit.getTitle());
            item.put("contents", unit.getContents());
            item.put("nativePermissionName", unit.getNativePermissionName());
            // The category goes out as its text form, not as a number.
            item.put("permissionCategory", String.valueOf(unit.getPermissionCategory()));
            array.put(item);
        }
        return array;
    }

    /**
     * Asks the user for the permissions of {"requests":[...]}; answers
     * ("{\"grantedList\":[..]}", "{\"deniedList\":[..]}").
     */
    public void requestUserPermissions(String json, final RequestPermissionCBWithData cb) {
        List<String> requests = new ArrayList<>();
        // Malformed text or a missing "requests" array answers WRONG_TYPE_DATA at once, on the
        // calling thread, and no permission is asked.
        try {
            JSONArray array = new JSONObject(json).getJSONArray("requests");
            for (int i = 0; i < array.length(); i++)
                requests.add(array.getString(i));
        } catch (Exception e) {
            cb.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA, null, null);
            return;
        }
        AuthImpl.INSTANCE.requestUserPermissions(requests, new PlatformHelper.RequestUserPermissionsListener() {
            @Override
            public void onRequestUserPermissions(ResultAPI result, ArrayList<String> granted, ArrayList<String> denied) {
                if (!result.isSuccess()) {
                    cb.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.ERROR, null, null);
                    return;
                }
                // The two lists go out as separate JSON texts, e.g. {"grantedList":["a"]} and
                // {"deniedList":[]}.
                try {
                    JSONObject grantedJson = new JSONObject().put("grantedList", new JSONArray(granted));
                    JSONObject deniedJson = new JSONObject().put("deniedList", new JSONArray(denied));
                    cb.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.SUCCESS, grantedJson.toString(), deniedJson.toString());
                } catch (Exception e) {
                    cb.requestPermissionCBWithData(REQUEST_PERMISSION_STATE.ERROR, null, null);
                }
            }
        });
    }

    public void sendFunnelsLogs(String funnelsId, String optionTag) {
        AuthImpl.INSTANCE.sendFunnelsLogs(funnelsId, optionTag);
    }

    private void log(String msg) {
        if (isLogged)
            LoggerImpl.INSTANCE.i(TAG, msg);
    }
}
