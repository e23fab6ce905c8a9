package com.galvivo;

import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.DataModel;

import org.json.JSONObject;

import java.util.Map;

/**
 * SDK 에서 Auth(v1) 서비스를 정의한다. 구현은 AuthImpl 에 있다.
 * A Java class so that Kotlin calls the API as statics (Auth.login, Auth.TAG), Java through
 * Auth.INSTANCE, and the Account getters and setters stay overridable as functions (AuthV4Impl.AccountV4).
 */
public class Auth {
    /**
     * The only instance, since the constructor is private.
     */
    public static final Auth INSTANCE = new Auth();

    /**
     * Every log line of the v1 API is tagged with the simple class name, "Auth".
     */
    public static final String TAG = Auth.class.getSimpleName();

    private Auth() {
    }

    /**
     * Auth 초기화 (약관, 권한, 게스트 계정 준비)
     * @param listener 초기화 결과 Listener
     */
    public static void initialize(AuthInitializeListener listener) {
        // Each API logs its call with arguments, delegates, then logs a return line. That line is
        // written once AuthImpl returns, independent of when the listener runs.
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.INSTANCE.initializeV4(listener, null);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * @return 현재 로그인 타입. 초기화 전에는 null
     */
    public static LoginType getLoginType() {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, "");
        LoginType loginType = AuthImpl.INSTANCE.getLoginType();
        // String.valueOf logs a null type as "null" rather than throwing.
        LoggerImpl.INSTANCE.apiReturnLog(TAG, String.valueOf(loginType));
        return loginType;
    }

    /**
     * 로그인 (GUEST, ACCOUNT, AUTO)
     */
    public static void login(LoginType loginType, AuthLoginListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("loginType = %s, listener = %s", loginType, listener));
        AuthImpl.INSTANCE.login(loginType, listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * 계정 선택 화면 (login 결과가 SELECT 일 때)
     */
    public static void showLoginSelection(Map<String, Object> currentVidData, Map<String, Object> usedVidData, AuthLoginListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("currentVidData = %s, usedVidData = %s, listener = %s", currentVidData, usedVidData, listener));
        AuthImpl.INSTANCE.showLoginSelection(currentVidData, usedVidData, listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * 계정 선택 화면에서 고른 vid 로 로그인 정보를 갱신한다.
     */
    public static void bindLogin(String selectedVid, AuthLoginListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("selectedVid = %s, listener = %s", selectedVid, listener));
        // A null selectedVid is passed on as "", so AuthImpl never receives null here.
        AuthImpl.INSTANCE.bindLogin(selectedVid == null ? "" : selectedVid, listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    public static void logout(AuthLogoutListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.INSTANCE.logout(listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * @return 현재 로그인된 v1 계정. 초기화 전이나 로그인 중에는 null
     */
    public static Account getAccount() {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, "");
        Account account = AuthImpl.INSTANCE.getAccountV1();
        LoggerImpl.INSTANCE.apiReturnLog(TAG, String.valueOf(account));
        return account;
    }

    public static void showTerms(AuthShowTermsListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.INSTANCE.showTerms(listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    public static void showAdultConfirm(AuthAdultConfirmListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        AuthImpl.INSTANCE.showAdultConfirm(listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * 서버 점검 정보 조회. isShow 가 true 면 점검 팝업을 표시한다.
     */
    public static void checkMaintenance(boolean isShow, AuthMaintenanceListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("isShow = %s, listener = %s", isShow, listener));
        AuthImpl.INSTANCE.checkMaintenance(isShow, listener);
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    public static void reset() {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, "");
        AuthImpl.INSTANCE.reset();
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * 저장된 vid 와 session key 로 현재 계정을 설정한다.
     * @return 설정 성공 여부
     */
    public static boolean setEmergencyMode() {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, "");
        // The result is logged as well as returned.
        boolean result = AuthImpl.INSTANCE.setEmergencyMode();
        LoggerImpl.INSTANCE.apiReturnLog(TAG, String.valueOf(result));
        return result;
    }

    /**
     * 로그인 타입. SELECT 는 계정 선택이 필요한 상태 (showLoginSelection / bindLogin)
     */
    public enum LoginType {
        /**
         * Codes are fixed in the constructor, not taken from ordinal(), so reordering the
         * constants keeps getValue unchanged.
         */
        GUEST(0),
        ACCOUNT(1),
        AUTO(2),
        SELECT(3);

        private final int value;

        LoginType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * v1 계정 정보 (vid: 게임 계정, uid: 통합 계정)
     */
    public static class Account extends DataModel {
        private String vid;
        private String uid;
        private String did;
        private String accessToken;
        private String uidSession;
        private String vidType;

        public Account() {
        }

        /**
         * uidSession and vidType are not set here. They stay null until their setters run.
         */
        public Account(String vid, String uid, String did, String accessToken) {
            this.vid = vid;
            this.uid = uid;
            this.did = did;
            this.accessToken = accessToken;
        }

        public String getVid() { return vid; }

        public void setVid(String vid) { this.vid = vid; }

        public String getUid() { return uid; }

        public void setUid(String uid) { this.uid = uid; }

        public String getDid() { return did; }

        public void setDid(String did) { this.did = did; }

        public String getAccessToken() { return accessToken; }

        public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

        public String getUidSession() { return uidSession; }

        public void setUidSession(String uidSession) { this.uidSession = uidSession; }

        public String getVidType() { return vidType; }

        public void setVidType(String vidType) { this.vidType = vidType; }

        /**
         * Built from the getters, so a subclass that keeps vidType or uidSession itself
         * (AuthV4Impl.AccountV4) reports its own values. A null field is left out.
         */
        @Override
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            // org.json removes a key when put with a null value, which is why null fields are left
            // out.
            try {
                json.put("vid", getVid());
                json.put("uid", getUid());
                json.put("did", getDid());
                json.put("accessToken", getAccessToken());
                json.put("uidSession", getUidSession());
                json.put("vidType", getVidType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * initialize 결과 정보
     */
    public static class AuthInitResult extends DataModel {
        /**
         * No setters: the values are fixed once constructed.
         */
        private boolean isAuthorized;
        private LoginType loginType;
        private String did;
        private boolean isPGSLogin;
        private String playerName;
        private String playerId;

        /**
         * Leaves both flags false and the other fields null.
         */
        public AuthInitResult() {
        }

        public AuthInitResult(boolean isAuthorized, LoginType loginType, String did, boolean isPGSLogin, String playerName, String playerId) {
            this.isAuthorized = isAuthorized;
            this.loginType = loginType;
            this.did = did;
            this.isPGSLogin = isPGSLogin;
            this.playerName = playerName;
            this.playerId = playerId;
        }

        public boolean isAuthorized() { return isAuthorized; }

        public LoginType getLoginType() { return loginType; }

        public String getDid() { return did; }

        public boolean isPGSLogin() { return isPGSLogin; }

        public String getPlayerName() { return playerName; }

        public String getPlayerId() { return playerId; }
    }

    /**
     * 점검 팝업 버튼 동작. TIMEOVER 는 남은 시간이 다 되어 팝업이 닫힌 경우
     */
    public enum AuthMaintenanceActionType {
        /**
         * These codes are what findValue matches against.
         */
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        private final int value;

        AuthMaintenanceActionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the action with this server value, or null when it is unknown
         */
        public static AuthMaintenanceActionType findValue(int value) {
            // An unknown value, for example 7, gives null rather than an exception, so callers
            // must check for null.
            for (AuthMaintenanceActionType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }

    /**
     * 서버 점검 팝업 표시를 위한 Data Set
     */
    public static class AuthMaintenanceInfo extends DataModel {
        private String title;
        private String message;
        private String button;
        private AuthMaintenanceActionType action;
        private String url;
        private int remainingTime;
        private String customerButton;
        private String customerLink;

        /**
         * No checks or defaults: every argument is stored as given, nulls included.
         */
        public AuthMaintenanceInfo(String title, String message, String button, AuthMaintenanceActionType action,
                                   String url, int remainingTime, String customerButton, String customerLink) {
            this.title = title;
            this.message = message;
            this.button = button;
            this.action = action;
            this.url = url;
            this.remainingTime = remainingTime;
            this.customerButton = customerButton;
            this.customerLink = customerLink;
        }

        public String getTitle() { return title; }

        public String getMessage() { return message; }

        public String getButton() { return button; }

        public AuthMaintenanceActionType getAction() { return action; }

        public String getUrl() { return url; }

        public int getRemainingTime() { return remainingTime; }

        public String getCustomerButton() { return customerButton; }

        public String getCustomerLink() { return customerLink; }
    }

    public interface AuthInitializeListener {
        void onAuthInitialize(ResultAPI result, AuthInitResult authInitResult);
    }

    public interface AuthLoginListener {
        void onAuthLogin(ResultAPI result, LoginType loginType, Account currentAccount, Account usedAccount);
    }

    public interface AuthLogoutListener {
        void onAuthLogout(ResultAPI result);
    }

    public interface AuthShowTermsListener {
        void onAuthShowTerms(ResultAPI result);
    }

    public interface AuthAdultConfirmListener {
        void onAuthAdultConfirm(ResultAPI result);
    }

    public interface AuthMaintenanceListener {
        void onAuthMaintenance(ResultAPI result, AuthMaintenanceInfo authMaintenanceInfo);
    }
}
