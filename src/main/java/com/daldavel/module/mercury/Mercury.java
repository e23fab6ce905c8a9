/*
 * Wraps the promotion SDK behind an integer-coded API. Callers pass mercury type codes, which
 * getPromotionType turns into a PromotionType holding either a view type or a custom type, plus a
 * content key and a forced flag. showMercuryContent and getMercuryContentInfo use that holder to
 * call the view or the custom branch of PromotionImpl. The listeners they register turn the SDK's
 * result enums into the integer event codes defined here, which go to mCB. JSON or text replies go
 * through mCBWithData, which several request methods overwrite, so a pending reply reaches
 * whichever data callback was set last. Badge results are kept in a static list that
 * mercuryGetBadgeType reads.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.text.TextUtils;

import com.prilerex.hivecore.Logger;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.configuration.ModuleConst;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public class Mercury
{
    /**
     * Tag passed with every log line written by this class.
     */
    private static final String LOG_TAG = "Mercury";

    /**
     * Status codes returned by the public request methods and passed as the first argument of the
     * data callback; only getBannerInfo returns MERCURY_INVALID_PARAM, and none of the shown
     * methods return MERCURY_FAILED directly.
     */
    public static final int MERCURY_SUCCESS                                 = 0;
    public static final int MERCURY_FAILED                                  = -1;
    public static final int MERCURY_INVALID_PARAM                           = -2;

    /**
     * Fixed show codes -11 to -17 are the explicit cases in getPromotionType; every other code
     * must fall in one of the custom ranges below or it is rejected.
     */
    public static final int MERCURY_SHOW_EVENT                              = -11;  // 이벤트 베너 (모듈 지정)
    public static final int MERCURY_SHOW_NOTICE_TOP                         = -12;  // 신규 공지사항이 있을 때만 최상단 (뉴스타입)
    public static final int MERCURY_SHOW_NOTICE_BOTTOM                      = -13;  // 신규 공지사항이 있을 때만 최하단 (베너 모듈)
    public static final int MERCURY_SHOW_FORCED_NOTICE_TOP                  = -14;  // 무조건 상단에 공지사항/소식 띄우기
    public static final int MERCURY_SHOW_FORCED_NOTICE_BOTTOM               = -15; // 무조건 하단에 공지사항 띄우기
    public static final int MERCURY_SHOW_NOTICE_ONLY                        = -16; // 신규 공지사항 노출하기 (자동이동)
    public static final int MERCURY_SHOW_FORCED_NOTICE_ONLY                 = -17; // 무조건 공지사항 띄우기 (자동이동)
    public static final int MERCURY_SHOW_CUSTOM_BASE                        = 100000;
    /**
     * Custom view codes are the half-open range [300000, 500000); the code itself, as decimal
     * text, becomes the content key, so 350000 asks for view "350000".
     */
    public static final int MERCURY_SHOW_CUSTOM_VIEW_BASE                   = 300000; // CUSTOM_VIEW 를 띄울때의 base value
    public static final int MERCURY_SHOW_CUSTOM_VIEW_MAX                    = 500000; // CUSTOM_VIEW 베너 key 의 최대 값
    /**
     * Custom board codes are the half-open range [100000, 300000), checked before the view range,
     * so 150000 becomes board "150000".
     */
    public static final int MERCURY_SHOW_CUSTOM_BOARD_BASE                  = 100000; // Custom Board 를 띄울때의 base value
    public static final int MERCURY_SHOW_CUSTOM_BOARD_MAX                   = 300000; // CUSTOM_BOARD 베너 key 의 최대 값
    public static final int MERCURY_SHOW_FORCED_CUSTOM_BASE                 = 200000; // Custom Board 를 무조건 출력할때의 base value
    /**
     * Sent only from sendCallbackWithCustomType, for START_PLAYBACK and FINISH_PLAYBACK; the
     * view-type path only logs those results.
     */
    public static final int MERCURY_VIDEO_PROMOTION_START                   = 17; // VIDEO_PROMOTION START
    public static final int MERCURY_VIDEO_PROMOTION_FINISH                  = 18; // VIDEO_PROMOTION END

    /**
     * Goback codes are sent for NEWS, NOTICE, board and custom view screens; a BANNERLEGACY goback
     * has no code of its own and is reported as MERCURY_FULL_BANNER_CLOSED.
     */
    public static final int MERCURY_MAIN_PAGE_GOBACK                        = 19; // 메인 베너 goback
    public static final int MERCURY_NOTICE_ONLY_GOBACK                      = 20; // 공지사항 goback
    public static final int MERCURY_CUSTOM_BOARD_GOBACK                     = 21; // Custom Board goback
    public static final int MERCURY_CUSTOM_VIEW_GOBACK                      = 22; // Custom View goback

    /**
     * Event codes handed to MercuryCB.mercuryCallBack by the listeners of the show, review and
     * more-games requests.
     */
    public static final int MERCURY_FULL_BANNER_OPENED                      = 1;  // 상단(메인) 베너 오픈
    public static final int MERCURY_FULL_BANNER_CLOSED                      = 2;  // 상단(메인) 베너 닫힘
    public static final int MERCURY_MAIN_PAGE_OPENED                        = 3;  // 메인 베너 오픈
    public static final int MERCURY_MAIN_PAGE_CLOSED                        = 4;  // 메인 베너 닫힘
    public static final int MERCURY_NOTICE_ONLY_OPENED                      = 5;  // 공지사항 오픈
    public static final int MERCURY_NOTICE_ONLY_CLOSED                      = 6;  // 공지사항 닫힘
    /**
     * These share the values 7 and 8 with MERCURY_CUSTOM_BOARD_OPENED and
     * MERCURY_CUSTOM_BOARD_CLOSED, so a receiver cannot tell the two pairs apart.
     */
    public static final int MERCURY_CUSTOM_OPENED                           = 7;
    public static final int MERCURY_CUSTOM_CLOSED                           = 8;
    public static final int MERCURY_CUSTOM_BOARD_OPENED                     = 7;  // Custom Board 오픈
    public static final int MERCURY_CUSTOM_BOARD_CLOSED                     = 8;  // Custom Board	닫힘
    public static final int MERCURY_CUSTOM_VIEW_OPENED                      = 9;  // Custom View 오픈
    public static final int MERCURY_CUSTOM_VIEW_CLOSED                      = 10; // Custom View 닫힘
    /**
     * Sent by the listener in showReviewPopup, which also serves showNativeReviewPopup.
     */
    public static final int MERCURY_REVIEW_OPENED                           = 11; // 스토어 평가 팝업 오픈
    public static final int MERCURY_REVIEW_CLOSED                           = 12; // 스토어 평가 팝업 닫힘
    /**
     * Sent by the listener in showMoregamesPopup.
     */
    public static final int MERCURY_MOREGAMES_OPENED                        = 13; // 게임 더 추천 오픈
    public static final int MERCURY_MOREGAMES_CLOSED                        = 14; // 게임 더 추천 닫힘
    public static final int MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION   = 15; // "게임 더 추천하기" 가 종료시켜 달라고 요청한 경우
    public static final int MERCURY_NETWORK_DISCONNECTED                    = 16; // 모듈의 동작은 모두 실행되었지만 네트워크 연결상태를 확인할 수 없어서 Server Caching Data 가 사용될 수 있음을 알림.

    /**
     * MercuryCB
     * Mercury 모듈과 연동하는 메소드를 호출후 결과값을 전달받기 위해 사용하는 콜백 인터페이스
     */
    public interface MercuryCB {
        /**
         * Receives one integer event code per mapped SDK result; results with no mapping produce
         * no call at all.
         */
        public void mercuryCallBack(int eventCode);
    }

    /**
     * Set only through setCallBack; every sender checks it for null first, so events fired while
     * it is null are dropped.
     */
    private MercuryCB mCB = null;
    /**
     * Replaced by mercuryGetCustomViewInfo, mercuryRequestUAInfo and getBannerInfo, and read by
     * the badge listener as well, so one instance holds a single data callback for all of them.
     */
    private MercuryCBWithData mCBWithData = null;
    private Activity activity = null;

    /**
     * MERCURY_BADGE_TYPE_NEW
     * badge 의 type값이 NEW 인경우
     */
    public static final int MERCURY_BADGE_TYPE_NEW = -25;

    /**
     * MERCURY_BADGE_FOR_ALL
     * 전체 베너에 대한 badge 값이 있는 경우
     */
    public static final int MERCURY_BADGE_FOR_ALL = 0;

    /**
     * Badge type codes returned by mercuryGetBadgeType, and badge target codes;
     * MERCURY_BADGE_FOR_NONE is what mercuryGetBadge reports when no badge came back.
     */
    public static final int MERCURY_BADGE_TYPE_MAX = -26;
    public static final int MERCURY_BADGE_TYPE_NONE = -24;
    public static final int MERCURY_BADGE_FOR_FULL_BANNER = -20;
    public static final int MERCURY_BADGE_FOR_MAIN_PAGE = -21;
    public static final int MERCURY_BADGE_FOR_NOTICE_ONLY = -22;
    public static final int MERCURY_BADGE_FOR_NONE = -23;

    /**
     * Static, so it is shared by every Mercury instance. It is written only by a successful badge
     * reply and read by mercuryGetBadgeType.
     */
    private static ArrayList<Promotion.PromotionBadge> promotionBadgeArrayList;

    /**
     * Receives a status code, MERCURY_SUCCESS or MERCURY_FAILED, together with a payload string
     * that may be JSON text, plain text, empty or null depending on the request.
     */
    public interface MercuryCBWithData {
        public void mercuryCallBackWithData(int eventCode, String data);
    }

    /**
     * Sets up no state beyond logging; events are only delivered once setCallBack or a data
     * request has supplied a callback.
     */
    public Mercury(Activity activity) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[Mercury]");
        initialize(activity);
    }

	/* Private Method
	   ------------------------------------------------------------------------ */

    /*
       @ initialize
       초기화 로그만 남기는 함수
       @prarm : Activity activity
       */
    private void initialize(Activity activity){
        LoggerImpl.INSTANCE.i(LOG_TAG, "[initialize]");
    }

    /*
       @ setCallBack
       Mercury 요청의 결과값을 받기 위한 callback

       @param: MercuryCB callback - 결과값을 받기 위한 Interface
       */
    public void setCallBack(MercuryCB callback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "[setCallBack]");
        // The listeners read mCB when they fire, not when the request is made, so a callback set
        // after a show call still receives that show's events.
        mCB = callback;
    }

    /*
       @ mercuryShowEx
       보여주고 싶은 프로모션의 타입을 mercuryType 으로 지정하는 함수

       @parm : mercuryType - 보여주고싶은 프로모션의 타입
       additionalInfo - 스크립트로 전달할 정보값
       */
    public void mercuryShowEx(String game_GUID, int mercuryType, String additionalInfo) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx]");

        // Returns null for codes outside the fixed cases and custom ranges; showMercuryContent
        // handles that by logging and showing nothing.
        PromotionType promotionType = getPromotionType(mercuryType);

        // additionalInfo is pushed to PromotionImpl only when it is non-empty; a null or empty
        // value does not clear anything here.
        if(!TextUtils.isEmpty(additionalInfo)){
            LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryShowEx] set additionalInfo : " + additionalInfo);
            PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
        }

        // The boolean result is not used, so the caller gets no signal when the code was rejected
        // or mapped to neither type.
        showMercuryContent(promotionType);
    }

    /**
     * Returns false when pType is null or carries neither type, and true once a show request has
     * been issued. For example, -13 gets both types null from getPromotionType and ends here with
     * false.
     */
    private boolean showMercuryContent(PromotionType pType){
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents]");

        if (pType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] pType is null");
            return false;
        }

        if((pType.pViewType == null) && (pType.pCustomType == null)){
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] pViewType and pCustomType are null");
            return false;
        }

        // The view type is checked first; getPromotionType never sets both fields, so at most one
        // branch can apply.
        if(pType.pViewType != null){
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] show pViewType");

            // isForced comes from the code: -12 shows NEWS with false, while -14 shows NEWS with
            // true.
            PromotionImpl.showPromotion(pType.pViewType, pType.isForced, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(@NotNull ResultAPI result, @NotNull Promotion.PromotionViewResultType promotionViewResultType) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents showPromotion onPromotionView");
                    // pType is the method parameter captured by the listener, so the mapping uses
                    // the view type the request was made with.
                    sendCallbackWithViewType(pType.pViewType, promotionViewResultType);
                }
            });
        }else if(pType.pCustomType != null){
            LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] show pCustomType");

            // contentKey is the decimal text of the mercury code, for example "300001" for a
            // custom view.
            PromotionImpl.showCustomContents(pType.pCustomType, pType.contentKey, new Promotion.PromotionViewListener() {
                @Override
                public void onPromotionView(@NotNull ResultAPI result, @NotNull Promotion.PromotionViewResultType promotionViewResultType) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[showMercuryContents] showCustomContents onPromotionView");
                    sendCallbackWithCustomType(pType.pCustomType, promotionViewResultType);
                }
            });
        }

        return true;
    }

    /*
       @ sendCallbackWithViewType
       viewType 일때의 함수 콜백 이벤트를 mCB를 통해 전달해 주는 함수

       @parm : pViewType - 프로모션의 ViewType
       promotionEventType  - 콜백 이벤트 코드
       */
    private void sendCallbackWithViewType(Promotion.PromotionViewType pViewType, Promotion.PromotionViewResultType promotionEventType) {
        // With no event callback registered, the result is discarded before any mapping is done.
        if (mCB == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] mCB is null");
            return;
        }

        // Maps OPENED, CLOSED and GOBACK for BANNERLEGACY, NEWS and NOTICE; any other view type
        // under these results sends nothing.
        if (promotionEventType != null) {
            if (promotionEventType == Promotion.PromotionViewResultType.OPENED) {
                if (pViewType == Promotion.PromotionViewType.BANNERLEGACY) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case OPENED-BANNERLEGACY");
                    mCB.mercuryCallBack(Mercury.MERCURY_FULL_BANNER_OPENED);
                } else if (pViewType == Promotion.PromotionViewType.NEWS) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case OPENED-NEWS");
                    // notice top
                    mCB.mercuryCallBack(Mercury.MERCURY_MAIN_PAGE_OPENED);
                } else if (pViewType == Promotion.PromotionViewType.NOTICE) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case OPENED-NOTICE");
                    // notice only
                    mCB.mercuryCallBack(Mercury.MERCURY_NOTICE_ONLY_OPENED);
                }
            } else if (promotionEventType == Promotion.PromotionViewResultType.CLOSED) {
                if (pViewType == Promotion.PromotionViewType.BANNERLEGACY) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case CLOSED-BANNERLEGACY");
                    mCB.mercuryCallBack(Mercury.MERCURY_FULL_BANNER_CLOSED);
                } else if (pViewType == Promotion.PromotionViewType.NEWS) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case CLOSED-NEWS");
                    mCB.mercuryCallBack(Mercury.MERCURY_MAIN_PAGE_CLOSED);
                } else if (pViewType == Promotion.PromotionViewType.NOTICE) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case CLOSED-NOTICE");
                    mCB.mercuryCallBack(Mercury.MERCURY_NOTICE_ONLY_CLOSED);
                }
            } else if (promotionEventType == Promotion.PromotionViewResultType.GOBACK) {
                // No goback code exists for the full banner, so a goback there is reported as a
                // close.
                if (pViewType == Promotion.PromotionViewType.BANNERLEGACY) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case GOBACK-BANNERLEGACY");
                    mCB.mercuryCallBack(Mercury.MERCURY_FULL_BANNER_CLOSED);
                } else if (pViewType == Promotion.PromotionViewType.NEWS) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case GOBACK-NEWS");
                    mCB.mercuryCallBack(Mercury.MERCURY_MAIN_PAGE_GOBACK);
                } else if (pViewType == Promotion.PromotionViewType.NOTICE) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case GOBACK-NOTICE");
                    mCB.mercuryCallBack(Mercury.MERCURY_NOTICE_ONLY_GOBACK);
                }
            } else if (promotionEventType == Promotion.PromotionViewResultType.START_PLAYBACK) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case START_PLAYBACK");
            } else if (promotionEventType == Promotion.PromotionViewResultType.FINISH_PLAYBACK) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case FINISH_PLAYBACK");
            } else if (promotionEventType == Promotion.PromotionViewResultType.NEED_TO_EXIT) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] case NEED_TO_EXIT");
            } else {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] invalid eventType");
            }
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithViewType] promotionEventType is null");
        }
    }

    /*
       @ sendCallbackWithCustomType
       customType 일때의 함수 콜백 이벤트를 mCB를 통해 전달해 주는 함수

       @parm : pCustomType - 프로모션의 CustomType
       promotionEventType - 콜백 이벤트 코드
       */
    private void sendCallbackWithCustomType(Promotion.PromotionCustomType pCustomType, Promotion.PromotionViewResultType promotionEventType) {
        // Same guard as the view path: events are dropped while no callback is registered.
        if (mCB == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] mCB is null");
            return;
        }

        if (promotionEventType != null) {
            if (promotionEventType == Promotion.PromotionViewResultType.OPENED) {
                // The board sends 7 and 8, the same values as MERCURY_CUSTOM_OPENED and
                // MERCURY_CUSTOM_CLOSED.
                if (pCustomType == Promotion.PromotionCustomType.BOARD) {
                    mCB.mercuryCallBack(Mercury.MERCURY_CUSTOM_BOARD_OPENED);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case OPENED-BOARD");
                } else if (pCustomType == Promotion.PromotionCustomType.VIEW) {
                    mCB.mercuryCallBack(Mercury.MERCURY_CUSTOM_VIEW_OPENED);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case OPENED-VIEW");
                }
            } else if (promotionEventType == Promotion.PromotionViewResultType.CLOSED) {
                if (pCustomType == Promotion.PromotionCustomType.BOARD) {
                    mCB.mercuryCallBack(Mercury.MERCURY_CUSTOM_BOARD_CLOSED);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case CLOSED-BOARD");
                } else if (pCustomType == Promotion.PromotionCustomType.VIEW) {
                    mCB.mercuryCallBack(Mercury.MERCURY_CUSTOM_VIEW_CLOSED);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case CLOSED-VIEW");
                }
            } else if (promotionEventType == Promotion.PromotionViewResultType.GOBACK) {
                if (pCustomType == Promotion.PromotionCustomType.BOARD) {
                    mCB.mercuryCallBack(Mercury.MERCURY_CUSTOM_BOARD_GOBACK);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case GOBACK-BOARD");
                } else if (pCustomType == Promotion.PromotionCustomType.VIEW) {
                    mCB.mercuryCallBack(Mercury.MERCURY_CUSTOM_VIEW_GOBACK);
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case GOBACK-VIEW");
                }
            } else if (promotionEventType == Promotion.PromotionViewResultType.START_PLAYBACK) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case START_PLAYBACK");
                mCB.mercuryCallBack(Mercury.MERCURY_VIDEO_PROMOTION_START);
            } else if (promotionEventType == Promotion.PromotionViewResultType.FINISH_PLAYBACK) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case FINISH_PLAYBACK");
                mCB.mercuryCallBack(Mercury.MERCURY_VIDEO_PROMOTION_FINISH);
            } else if (promotionEventType == Promotion.PromotionViewResultType.NEED_TO_EXIT) {
                // NEED_TO_EXIT is logged only here, whereas showMoregamesPopup forwards it as
                // MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION.
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] case NEED_TO_EXIT");
            } else {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] invalid eventType");
            }
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[sendCallbackWithCustomType] promotionEventType is null");
        }
    }

    /*
       @ mercuryGetCustomViewInfo
       mercuryType 에 해당하는 프로모션의 커스텀뷰 정보를 요청하는 함수

       @parm : mercuryType - 정보를 받고싶은 프로모션의 타입
       customviewcallback - json 형태로 커스텀뷰 목록 전달하기 위한 콜백함수
       */
    public int mercuryGetCustomViewInfo(String game_GUID, int mercuryType, final MercuryCBWithData customviewcallback){
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryGetCustomViewInfo]");

        // The data callback is stored before the request is made, replacing any callback set by an
        // earlier data request on this instance.
        mCBWithData = customviewcallback;

        PromotionType promotionType = getPromotionType(mercuryType);
        // The boolean is not used. For a code getPromotionType rejects, nothing is requested and
        // no data callback follows, yet MERCURY_SUCCESS is still returned.
        getMercuryContentInfo(promotionType);
        return MERCURY_SUCCESS;
    }

    private boolean getMercuryContentInfo(PromotionType pType){
        LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo]");

        if (pType == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] pType is null");
            return false;
        }

        if((pType.pViewType == null) && (pType.pCustomType == null)){
            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] pViewType and pCustomType are null");
            return false;
        }

        if(pType.pViewType != null){
            // The view path asks for view info with the forced flag, while the custom path below
            // asks by content key; both replies are converted to the same JSON shape.
            PromotionImpl.INSTANCE.getViewInfoForMercuryModule(pType.pViewType, pType.isForced, new Promotion.PromotionViewInfoListener() {
                @Override
                public void onReceiveInfo(@NotNull ResultAPI result, @Nullable ArrayList<Promotion.PromotionViewInfo> promotionViewInfoArrayList) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfoForMercuryModule");

                    // mCBWithData is read when the reply arrives, so a later data request on this
                    // instance redirects this reply to its own callback.
                    if(mCBWithData != null) {
                        if (result.getCode() == ResultAPI.Code.Success) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfoForMercuryModule, success");

                            // A successful reply with a null list turns into a null payload that
                            // is still sent with MERCURY_SUCCESS.
                            final JSONObject jsonObject = convertPromotionViewInfoToJson(promotionViewInfoArrayList);
                            final String jsonObjectString = (jsonObject != null) ? jsonObject.toString() : null;
                            mCBWithData.mercuryCallBackWithData(MERCURY_SUCCESS, jsonObjectString);
                        } else {

                            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfoForMercuryModule fail");
                            // Failure always carries a null payload.
                            mCBWithData.mercuryCallBackWithData(MERCURY_FAILED, null);
                        }
                    }
                }
            });
        }else if(pType.pCustomType != null){
            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo");

            // contentKey is already a String, so String.valueOf passes it through unchanged.
            PromotionImpl.INSTANCE.getViewInfo(pType.pCustomType, String.valueOf(pType.contentKey), new Promotion.PromotionViewInfoListener() {
                @Override
                public void onReceiveInfo(@NotNull ResultAPI result, @Nullable ArrayList<Promotion.PromotionViewInfo> promotionViewInfoArrayList) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo onReceiveInfo");
                    // The reply is passed on for both success and failure of a custom-type request.
                    if (mCBWithData != null) {
                        if (result.getCode() == ResultAPI.Code.Success) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo onReceiveInfo success");

                            final JSONObject jsonObject = convertPromotionViewInfoToJson(promotionViewInfoArrayList);
                            final String jsonObjectString = (jsonObject != null) ? jsonObject.toString() : null;
                            mCBWithData.mercuryCallBackWithData(MERCURY_SUCCESS, jsonObjectString);
                        } else {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "[getMercuryContentInfo] getViewInfo onReceiveInfo fail");
                            mCBWithData.mercuryCallBackWithData(MERCURY_FAILED, null);
                        }

                    }
                }
            });
        }

        return true;
    }

    /*
       PromotionViewInfo 목록을 JSON 으로 변환
       - promotionViewInfoList : Promotion.PromotionViewInfo ArrayList
       */
    private JSONObject convertPromotionViewInfoToJson(ArrayList<Promotion.PromotionViewInfo> promotionViewInfoList){
        // Builds {"customviewinfo":[{"url":...,"postString":...},...]} with one object per entry,
        // in list order. A null list returns null, and an empty list returns
        // {"customviewinfo":[]}.
        if(promotionViewInfoList != null) {

            final JSONObject jObj = new JSONObject();
            final JSONArray customViewInfoArray = new JSONArray();
            try {
                for (int idx = 0; idx < promotionViewInfoList.size(); idx++) {
                    final JSONObject customViewInfoObj = new JSONObject();
                    // org.json drops a key whose value is null, so an entry with a null url
                    // produces an object without "url".
                    customViewInfoObj.put("url", promotionViewInfoList.get(idx).getUrl());
                    customViewInfoObj.put("postString", promotionViewInfoList.get(idx).getPostString());
                    customViewInfoArray.put(customViewInfoObj);
                }
                jObj.put("customviewinfo", customViewInfoArray);

                return jObj;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }


    /*
       @ showReviewPopup
       스토어 리뷰 팝업 창
       */
    public int showReviewPopup(String game_GUID, String game_version, String additional_info) {

        LoggerImpl.INSTANCE.i(LOG_TAG, "[showReviewPopup]");
        // Only OPENED and CLOSED are mapped; any other result type sends no event.
        PromotionImpl.showReview(new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(@NotNull ResultAPI result, @NotNull Promotion.PromotionViewResultType promotionViewResultType) {
                if (mCB != null) {
                    if (promotionViewResultType == Promotion.PromotionViewResultType.CLOSED) {
                        mCB.mercuryCallBack(Mercury.MERCURY_REVIEW_CLOSED);
                    } else if (promotionViewResultType == Promotion.PromotionViewResultType.OPENED) {
                        mCB.mercuryCallBack(Mercury.MERCURY_REVIEW_OPENED);
                    }
                }
            }
        });

        // Returned as soon as the review request is made, before either event arrives.
        return Mercury.MERCURY_SUCCESS;
    }

    public int showNativeReviewPopup(String game_GUID, String game_version, String additional_info) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showNativeReviewPopup]");

        // Same request and same event mapping as showReviewPopup.
        return showReviewPopup(game_GUID, game_version, additional_info);
    }


    /*
       @ showMoregamesPopup
       게임더 추천하기 팝업
       */
    public int showMoregamesPopup(String game_GUID, String game_version, String additional_info) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[showMoregamesPopup]");
        // The more-games popup uses the exit view. OPENED, CLOSED and NEED_TO_EXIT are mapped,
        // the last to MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION.
        PromotionImpl.showExit(new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(@NotNull ResultAPI result, @NotNull Promotion.PromotionViewResultType promotionViewResultType) {
                // Without an event callback, the popup still opens, but no events are reported.
                if (mCB != null) {
                    if (promotionViewResultType == Promotion.PromotionViewResultType.CLOSED) {
                        mCB.mercuryCallBack(Mercury.MERCURY_MOREGAMES_CLOSED);
                    } else if (promotionViewResultType == Promotion.PromotionViewResultType.OPENED) {
                        mCB.mercuryCallBack(Mercury.MERCURY_MOREGAMES_OPENED);
                    } else if (promotionViewResultType == Promotion.PromotionViewResultType.NEED_TO_EXIT) {
                        mCB.mercuryCallBack(Mercury.MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION);
                    }
                }
            }
        });
        return Mercury.MERCURY_SUCCESS;
    }


    /*
       @ setUid (DEPRECATED)
       로그만 남기고 아무 동작도 하지 않음
       */
    @Deprecated
    public static void setUid(String uid) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[setUid] deprecated");
    }

    /*
       @ setIsUsingStaging (DEPRECATED)
       로그만 남기고 아무 동작도 하지 않음
       */
    @Deprecated
    public void setIsUsingStaging(boolean _isUsingStaging) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[setIsUsingStaging] deprecated");
    }

    /*
       @ setLogged
       로그 출력의 사용 유무
       */
    public void setLogged(boolean _isLogged){
        LoggerImpl.INSTANCE.i(LOG_TAG, "[setLogged]");
        // Switches logging on the shared Logger singleton, so the setting is not per Mercury
        // instance.
        Logger.INSTANCE.setLogEnable(_isLogged);
    }

    /*
       @ getVersion
       Mercury 모듈의 버전을 반환
       */
    public String getVersion(){
        LoggerImpl.INSTANCE.i(LOG_TAG, "[getVersion]");
        // Reads the version that the configuration holds for the Mercury module constant.
        return ConfigurationImpl.INSTANCE.getModuleVersion(ModuleConst.ModuleVersion.Mercury);
    }

    /**
     * The full badge list is requested, stored in the static field, and sent through the shared
     * data callback as its toString text, but only on success. The view callback then gets
     * mercuryType when there is a badge, MERCURY_BADGE_FOR_NONE otherwise.
     */
    public void mercuryGetBadge(int mercuryType) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryGetBadge]");

        PromotionImpl.INSTANCE.getBadgeInfo(new Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(@NotNull ResultAPI result, @Nullable ArrayList<Promotion.PromotionBadge> promotionBadgeArrayList) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "mercuryGetBadge, onReceiveInfo");
                if (result.getCode() == ResultAPI.Code.Success) {
                    // Overwritten only on success, so after a failed reply mercuryGetBadgeType
                    // keeps answering from the previous list.
                    Mercury.promotionBadgeArrayList = promotionBadgeArrayList;
                    if (mCBWithData != null) {
                        // This method sets no data callback of its own; the payload goes to
                        // whatever callback the last data request on this instance stored.
                        mCBWithData.mercuryCallBackWithData(MERCURY_SUCCESS, promotionBadgeArrayList.toString());
                    }
                }
                if (mCB != null) {
                    // For example, a success with two badges and mercuryType -20 sends -20; a
                    // success with an empty or null list, or any failure, sends -23.
                    mCB.mercuryCallBack(result.getCode() == ResultAPI.Code.Success && promotionBadgeArrayList != null && !promotionBadgeArrayList.isEmpty() ? mercuryType : MERCURY_BADGE_FOR_NONE);
                }
            }
        });
    }

    /**
     * MERCURY_BADGE_TYPE_NEW when the last badge reply held a badge, MERCURY_BADGE_TYPE_NONE
     * otherwise, whatever badge type is passed in.
     */
    public int mercuryGetBadgeType(int mercuryBadgeType) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "mercuryGetBadgeType");

        // For example, a stored list with one badge gives -25; a null or empty list gives -24.
        return promotionBadgeArrayList != null && !promotionBadgeArrayList.isEmpty() ? MERCURY_BADGE_TYPE_NEW : MERCURY_BADGE_TYPE_NONE;
    }

    /*
       @ mericuryRequestUAInfo
       사용자 초대 메시지와 링크를 콜백으로 전달한다.
       json Format
       {"uainfo":{"result_code":"0","result_message":"success","invite_message":"hive invite message","invite_link":"hive invite link"}}
       */
    public int mercuryRequestUAInfo(String game_GUID, String additionalInfo, final MercuryCBWithData callback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAInfo]");

        // The same PromotionImpl additional info that mercuryShowEx sets; it is applied before the
        // invitation request so that request runs with it.
        if(!TextUtils.isEmpty(additionalInfo)){
            PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
        }

        mCBWithData = callback;

        PromotionImpl.INSTANCE.getAppInvitationData(new Promotion.AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(@NotNull ResultAPI result, @Nullable Promotion.AppInvitationData appInvitationData) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAinfo] result : " + result.toString());

                // Logging only; the outcome is decided by the check below.
                if(appInvitationData != null){
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAInfo] appInviData : " + appInvitationData.toString());
                }

                // Both a success code and non-null data are required. Otherwise the callback gets
                // MERCURY_FAILED with an empty string rather than the null used by the other
                // failure paths.
                if(result.getCode() == ResultAPI.Code.Success && appInvitationData != null){
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUAInfo] success");
                    JSONObject jsonObj = new JSONObject();
                    JSONObject jsonObj_uainfo = new JSONObject();

                    try {
                        jsonObj_uainfo.put("result_code", "0");
                        jsonObj_uainfo.put("result_message", "success");
                        // Null or empty invite fields become "", so both keys are always present
                        // in the payload.
                        jsonObj_uainfo.put("invite_message", TextUtils.isEmpty(appInvitationData.getInviteMessage()) ? "" : appInvitationData.getInviteMessage());
                        jsonObj_uainfo.put("invite_link", TextUtils.isEmpty(appInvitationData.getInviteCommonLink()) ? "" : appInvitationData.getInviteCommonLink());
                        jsonObj.put("uainfo", jsonObj_uainfo);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    if(mCBWithData != null) {
                        mCBWithData.mercuryCallBackWithData(MERCURY_SUCCESS, jsonObj.toString());
                    }
                }else {
                    if(mCBWithData != null) {
                        mCBWithData.mercuryCallBackWithData(MERCURY_FAILED, "");
                    }
                }
            }
        });

        return MERCURY_SUCCESS;
    }

    /*
       @mercuryReqyestUALinkShare
       친구초대 보내기 창을 띄운다.

       @param link: 사용자 UALink
       @param message: 추가 메시지
       */
    public int mercuryRequestUALinkShare(String link, final String message) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "[mercuryRequestUALinkShare]");

        // The share screen is shown on the UI thread of the most recent activity. This method
        // returns MERCURY_SUCCESS before the share runs, and the share result is not passed on to
        // any callback.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            public void run() {

                PromotionImpl.INSTANCE.showUAShare(message,link,new Promotion.PromotionShareListener() {
                    @Override
                    public void onPromotionShare(@NotNull ResultAPI result) {
                    }
                });
            }
        });

        return MERCURY_SUCCESS;
    }

    public int mercuryRequestUAShare(int shareType, final String filePath, String message) {
        return MERCURY_SUCCESS;
    }

    /*
       @ getBannerInfo
       Server로부터 Banner정보를 JSON 형으로 반환한다.
       - bannerKey : 베너의 Key를 넣는다.
       - bannerSize : 베너의 사이즈를 넣는다.
       - mCBWithData : 리스너
       */
    public int getBannerInfo(String bannerKey, String bannerSize, final MercuryCBWithData mCBWithData){
        LoggerImpl.INSTANCE.i(LOG_TAG, "[getBannerInfo]");

        // Stored before validation, so even a call rejected for empty parameters replaces the
        // shared data callback.
        this.mCBWithData = mCBWithData;

        // A null or empty key or size returns MERCURY_INVALID_PARAM without making any request.
        if(TextUtils.isEmpty(bannerKey) || TextUtils.isEmpty(bannerSize)){
            return Mercury.MERCURY_INVALID_PARAM;
        }

        PromotionImpl.INSTANCE.getBannerInfoString(bannerKey, bannerSize, new Promotion.PromotionBannerInfoListener() {

            @Override
            public void onReceiveInfo(@NotNull ResultAPI result, @Nullable ArrayList<Promotion.PromotionBanner> promotionBangerInfoArrayList) {

                // Mercury.this is needed because the parameter of the same name shadows the field;
                // the field is read when the reply arrives.
                if(Mercury.this.mCBWithData != null){
                    if(result.getCode() == ResultAPI.Code.Success) {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getBannerInfo] success");
                        JSONObject jsonObj = new JSONObject();
                        // A successful reply with a null or empty list sends "{}" with
                        // MERCURY_SUCCESS, since the "bannerinfo" key is added only when banners
                        // exist.
                        if (promotionBangerInfoArrayList != null && promotionBangerInfoArrayList.size() > 0) {
                            try {
                                JSONArray jsonArr = new JSONArray();
                                for(int i = 0; i < promotionBangerInfoArrayList.size(); i++){
                                    // Each banner contributes its original JSON object, in list
                                    // order; with two banners the payload becomes
                                    // {"bannerinfo":[{...},{...}]}.
                                    jsonArr.put(promotionBangerInfoArrayList.get(i).getOriginBannerJsonObj());
                                }
                                jsonObj.put("bannerinfo", jsonArr);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An error while building the array sends a null payload, still
                                // with MERCURY_SUCCESS.
                                jsonObj = null;
                            }
                        }
                        Mercury.this.mCBWithData.mercuryCallBackWithData(MERCURY_SUCCESS, ( jsonObj == null ) ? null : jsonObj.toString());
                    }else {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "[getBannerInfo] fail");
                        Mercury.this.mCBWithData.mercuryCallBackWithData(MERCURY_FAILED, null);
                    }
                }

            }
        });
        return Mercury.MERCURY_SUCCESS;
    }

    /**
     * Holder filled by getPromotionType. At most one of pViewType and pCustomType is set;
     * contentKey stays "" for view types, and isForced is only set for the fixed codes.
     */
    private class PromotionType{
        Promotion.PromotionViewType pViewType = null;
        Promotion.PromotionCustomType pCustomType = null;
        String contentKey = "";
        boolean isForced = false;
    }

    /**
     * Maps a mercury code to a PromotionType, returning null for unknown codes. For example, -16
     * gives NOTICE unforced, -17 gives NOTICE forced, 120000 gives BOARD with key "120000", and
     * 400000 gives VIEW with key "400000".
     */
    private PromotionType getPromotionType(int mercuryType){
        PromotionType pType = new PromotionType();

        switch(mercuryType){
            case Mercury.MERCURY_SHOW_NOTICE_TOP:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_NOTICE_TOP");
                pType.pViewType = Promotion.PromotionViewType.NEWS;
                pType.isForced = false;
                break;
            case Mercury.MERCURY_SHOW_NOTICE_ONLY:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_NOTICE_ONLY");
                pType.pViewType = Promotion.PromotionViewType.NOTICE;
                pType.isForced = false;
                break;
            case Mercury.MERCURY_SHOW_EVENT:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_EVENT");
                pType.pViewType = Promotion.PromotionViewType.BANNERLEGACY;
                pType.isForced = false;
                break;
            // Only isForced is set; no view or custom type is chosen, so both show and info
            // requests stop at the both-null check.
            case Mercury.MERCURY_SHOW_FORCED_NOTICE_BOTTOM:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_BOTTOM");
                pType.isForced = true;
                break;
            case Mercury.MERCURY_SHOW_FORCED_NOTICE_TOP:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_TOP");
                pType.pViewType = Promotion.PromotionViewType.NEWS;
                pType.isForced = true;
                break;
            case Mercury.MERCURY_SHOW_FORCED_NOTICE_ONLY:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_FORCED_NOTICE_ONLY");
                pType.pViewType = Promotion.PromotionViewType.NOTICE;
                pType.isForced = true;
                break;
            // Like the forced bottom case, this leaves both types null, with isForced false.
            case Mercury.MERCURY_SHOW_NOTICE_BOTTOM:
                LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case MERCURY_SHOW_NOTICE_BOTTOM");
                pType.isForced = false;
                break;
            default:
                // The board range is tested first; both ranges are half-open, so 300000 falls
                // through to the view range and 499999 is the last view code.
                if((mercuryType >= Mercury.MERCURY_SHOW_CUSTOM_BOARD_BASE) && (mercuryType < Mercury.MERCURY_SHOW_CUSTOM_BOARD_MAX)){
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case CUSTOM_BOARD");
                    pType.pCustomType = Promotion.PromotionCustomType.BOARD;
                    pType.contentKey = String.valueOf(mercuryType);
                }else if((mercuryType >= Mercury.MERCURY_SHOW_CUSTOM_VIEW_BASE) && (mercuryType < Mercury.MERCURY_SHOW_CUSTOM_VIEW_MAX)){
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] case CUSTOM_VIEW");
                    pType.pCustomType = Promotion.PromotionCustomType.VIEW;
                    pType.contentKey = String.valueOf(mercuryType);
                }else{
                    LoggerImpl.INSTANCE.i(LOG_TAG, "[getPromotionType] Invalid Mercury ShowType");
                    return null;
                }
                break;

        }
        return pType;
    }
}
