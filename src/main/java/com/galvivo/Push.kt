package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.push.PushImpl

/**
 * SDK 에서 Push 서비스를 정의한다.
 */
object Push {
    /**
     * Every log line in this object is tagged with the simple class name, "Push".
     */
    val TAG: String = Push::class.java.simpleName

    /**
     * 푸쉬 수신 동의 정보 조회 API
     *
     * @param listener
     * 푸쉬 설정 결과 Listener
     */
    fun getForegroundPush(listener: PushSettingListener) {
        // Each API logs the call, delegates to PushImpl, then logs the return; the return log is
        // written as soon as PushImpl returns, which can be before the listener fires.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // The setting arrives through PushSettingListener.onPushSetting, where pushSetting may be
        // null.
        PushImpl.getForegroundPush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 푸쉬 수신 동의 등록/해제 설정 API
     *
     * @param pushSetting
     * 설정할 푸쉬 수신 값
     * @param listener
     * 푸쉬 설정 결과 Listener
     */
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("pushSetting = %s, listener = %s", pushSetting.toString(), listener))
        // pushSetting.toString() is evaluated for the log line above before this call, so a
        // PushSetting is always formatted even if logging output is discarded.
        PushImpl.setForegroundPush(pushSetting, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 원격 푸쉬 설정 조회 API
     *
     * @param listener
     * 원격 푸쉬 결과 Listener
     */
    fun getRemotePush(listener: RemotePushListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // The consent values arrive through RemotePushListener.onPushToken, where remotePush may
        // be null.
        PushImpl.getRemotePush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 원격 푸쉬 등록 / 해제
     *
     * @param remotePush
     * 원격 푸쉬 수신 동의 값
     * @param listener
     * 푸시 등록/해제 컬백
     */
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener) {
        // The log label reads "pushToken" but the value is the RemotePush consent object;
        // remotePush may be null, in which case "null" is logged and null is passed on unchanged
        // to PushImpl.
        LoggerImpl.apiCalledLog(TAG, String.format("pushToken = %s, listener = %s", remotePush?.toString(), listener))
        PushImpl.setRemotePush(remotePush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 로컬 푸쉬를 등록한다.
     *
     * @param localPush
     * 등록할 푸쉬 정보
     * @param listener
     * 등록 완료 리스너
     */
    fun registerLocalPush(localPush: LocalPush, listener: LocalPushListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("localPush = %s, listener = %s", localPush.toString(), listener))
        // The listener receives the outcome as a ResultAPI plus a LocalPush that may be null, so
        // callers must handle a null localPush.
        PushImpl.registerLocalPush(localPush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 푸쉬 해지
     *
     * 등록시 입력한 일련번호값을 넘겨주면 되고, 리스너가 필요없음.
     */
    fun unregisterLocalPush(noticeID: Int) {
        // The label says "localPush" but only the serial number is logged; %s formats the Int as
        // its decimal text, e.g. 7 becomes "7".
        LoggerImpl.apiCalledLog(TAG, String.format("localPush = %s", noticeID))
        // No listener is taken here, so this call reports no result to the caller; the serial
        // number must match the noticeID given to registerLocalPush.
        PushImpl.unregisterLocalPush(noticeID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 푸시 설정 Callback
     */
    interface PushSettingListener {
        /**
         *
         * @param result
         * 푸쉬 설정 결과 값
         * @param pushSetting
         * 결과값
         */
        fun onPushSetting(result: ResultAPI, pushSetting: PushSetting?)
    }

    /**
     * 원격 푸시 콜백
     */
    interface RemotePushListener {
        /**
         *
         * @param result
         * 푸쉬 등록 결과
         * @param remotePush
         * 원격 푸쉬 수신 동의 값
         */
        fun onPushToken(result: ResultAPI, remotePush: RemotePush?)
    }

    /**
     * 로컬 푸시 설정 Callback
     */
    interface LocalPushListener {
        /**
         * 푸쉬 설정 결과
         *
         * @param result
         * 결과값
         * @param localPush
         * 설정된 푸쉬 값
         */
        fun onRegisterLocalPush(result: ResultAPI, localPush: LocalPush?)
    }

    /**
     * 푸쉬 수신 설정 값
     */
    class PushSetting(
        /**
         * 앱 실행 중 원격 푸쉬 표시 여부
         */
        var isRemotePushEnabledWhileRunning: Boolean = false,
        /**
         * 앱 실행 중 로컬 푸쉬 표시 여부
         */
        var isLocalPushEnabledWhileRunning: Boolean = false
    ) : DataModel() {

    }

    /**
     * 원격 푸쉬 수신 동의 값
     */
    class RemotePush(
        /**
         * 원격 푸쉬 수신 동의 여부
         */
        var isAgreeNotice: Boolean = true,
        /**
         * 야간 푸쉬 수신 동의 여부
         */
        var isAgreeNight: Boolean = false
    ) : DataModel() {

    }

    /**
     * 로컬 푸쉬 정보 값
     */
    class LocalPush(
            /**
             * 푸쉬 일련번호
             */
             var noticeID: Int = 0, // Integer

            /**
             * 푸쉬 할 타이틀
             */
             var title: String = "", // String

            /**
             * 소제목 메시지
             */
             var msg: String = "", // String

            /**
             * 발송 시간
             */
             var after: Long = 0, // Long

            /**
             * 상세 메시지
             */
             var bigmsg: String = "", // String

            /**
             * 안드로이드 상단바 스크롤 시 표시할 한 줄 요약
             */
             var ticker: String = "", // String

            /**
             * 푸쉬 타입
             */
             var type: String = "", // String

            /**
             * 작은 아이콘 이미지 이름
             */
             var icon: String = "", // String

            /**
             * 특정사운드 사용 시 파일 이름
             */
             var sound: String = "",

            /**
             * 푸쉬 발송 시작, 종료 시간 지정
             */
             var active: String = "",
            /**
             * 사용자 처리를 위해 전송하는 브로드캐스트 액션
             */
             var broadcastAction: String = "", // String

            /**
             * 푸쉬 버킷 타입
             */
             var buckettype: Int = 0, // Integer

            /**
             * 푸쉬 버킷 크기
             */
             var bucketsize: Int = 0, // Integer

            /**
             * 상세 이미지 이름
             */
             var bigpicture: String = "", // String

            /**
             * 푸쉬 아이콘 배경색
             */
             var icon_color: String = ""
    ): DataModel() {
    }
}
