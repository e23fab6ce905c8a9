/*
 * Decides whether the app needs re-verification by comparing the current app version and a set of
 * device attributes with values saved in Property. checkDownload reads the saved download-check
 * version and sets curVersion, which saveCheckDownloadResult then stores, so the two must run in
 * that order with the same flag. checkDeviceChanged fills the public fields with the current
 * device state and compares them with the previous snapshot. saveDeviceInfo hands those fields to
 * SaveDeviceInfoTask on a new thread to become the next snapshot.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthVerifier
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl

object AuthV4Verifier {
    /**
     * Set by checkDeviceChanged and read by SaveDeviceInfoTask, which calls checkDeviceChanged
     * itself while this is still false so the fields it saves have been filled.
     */
    @Deprecated("")
    internal var isCheckDeviceChangedExecuted = false

    /**
     * Current-device values captured by checkDeviceChanged, each with a matching DEVICECHECK key
     * in Property; only this object writes them, SaveDeviceInfoTask reads them, and curVersion is
     * also set by checkDownload.
     */
    var country: String? = null
        private set
    var language: String? = null
        private set
    var gameLanguage: String? = null
        private set
    var deviceModel: String? = null
        private set
    var osVersion: String? = null
        private set
    var osApiLevel: String? = null
        private set
    var isRooting: String? = null
        private set
    var advertisingId: String? = null
        private set
    var androidId: String? = null
        private set
    var mdn: String? = null
        private set
    var emulator: String? = null
        private set
    var zone: String? = null
        private set
    var did: String? = null
        private set
    var curVersion: String? = null
        private set
    var deviceId: String? = null
        private set


    fun startSession() {
        AuthVerifier.startSession(true)
    }

    /**
     * Returns true when the app version differs from the one last stored by
     * saveCheckDownloadResult with the same flag, or when none is stored yet; prepare and normal
     * checks use separate keys.
     */
    fun checkDownload(isPrepare: Boolean): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: $isPrepare")
        // 다운로드 검증을 수행한 이력의 앱 버전
        val downloadCheckAppVersion = if (isPrepare)
            Property.INSTANCE.getValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION) else
            Property.INSTANCE.getValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION)

        // 현재 앱 버전
        curVersion = Android.appVersion

        // 다운로드를 다시 하였는지 확인한다.
        var isUpdatedVersion = true
        // 다운로드 검증을 아직 못한 경우
        if (downloadCheckAppVersion == null) {
            // 시작 분석 패킷 전송
            if (isPrepare) {
                // Only the prepare path with no stored version sends this funnel event, so it
                // repeats on each call until saveCheckDownloadResult(true) stores a version.
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID)
            }
        } else {
            try {
                // Both sides are trimmed, so stored "1.2.0 " against "1.2.0" gives false; if
                // curVersion is null the comparison is with null and the result stays true.
                if (downloadCheckAppVersion.trim() == curVersion?.trim()) {
                    isUpdatedVersion = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure in the comparison counts as not updated.
                isUpdatedVersion = false
            }
        }
        // 업데이트가 되었습니다 로그 보여주기 위해서
        if (isUpdatedVersion) {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. $curVersion")
        } else {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is $curVersion")
        }
        return isUpdatedVersion
    }

    /**
     * Stores curVersion under the key matching isPrepare and returns the result of
     * writeProperties; without a prior checkDownload it saves whatever curVersion last held.
     */
    @Synchronized
    fun saveCheckDownloadResult(isPrepare: Boolean): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: $isPrepare")
        if (isPrepare) {
            Property.INSTANCE.setValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION, curVersion)
        } else {
            Property.INSTANCE.setValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION, curVersion)
        }
        return Property.INSTANCE.writeProperties()
    }

    @Deprecated("")
    @Synchronized
    fun checkDeviceChanged(): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()")
        // Let's save info...
        country = Android.country
        language = Android.language
        gameLanguage = ConfigurationImpl.hiveLanguage
        deviceModel = Android.deviceModel
        osVersion = Android.OSVersion
        osApiLevel = Android.OSVersionCode.toString()
        isRooting = Android.isRooting.toString()
        advertisingId = Android.advertisingId
        androidId = Android.androidId
        mdn = Android.mobileDeviceNumber
        emulator = Android.isEmulator
        zone = Configuration.zone.name
        did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        curVersion = Android.appVersion

        // SaveDeviceInfoTask가 checkDeviceChanged()가 호출되고 나서 실행되야 하므로
        isCheckDeviceChangedExecuted = true // check flag
        // 이전에 저장한 값을 가져온다.
        val countryPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_COUNTRY)
        val languagePre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_LANGUAGE)
        val gameLanguagePre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE)
        val deviceModelPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL)
        val osVersionPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_VERSION)
        val osApiLevelPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL)
        val isRootingPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_IS_ROOTING)
        val advertisingIdPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID)
        val androidIdPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ANDROID_ID)
        val mdnPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_MDN)
        val emulatorPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_EMULATOR)
        val zonePre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ZONE)
        val didPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DID)
        val curVersionPre = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_APP_VERSION)
        // 이전에 저장한 앱 버전과 비교검증을 했는데 같은것인지 다른것인 앱을 업데이트한것인지 검증한 결과이다.
        var checkAgain: Boolean = checkDownload(false)
        // 변한값이 있는지 체크
        if (isNotEquals(country, countryPre)) {
            // Every comparison runs and nothing resets checkAgain, so one changed field, or an
            // update reported by checkDownload(false), yields true; that call only reads, so an
            // update keeps reporting until saveCheckDownloadResult(false).
            checkAgain = true
        }
        if (isNotEquals(language, languagePre)) {
            checkAgain = true
        }
        if (isNotEquals(gameLanguage, gameLanguagePre)) {
            checkAgain = true
        }
        if (isNotEquals(deviceModel, deviceModelPre)) {
            checkAgain = true
        }
        if (isNotEquals(osVersion, osVersionPre)) {
            checkAgain = true
        }
        if (isNotEquals(osApiLevel, osApiLevelPre)) {
            checkAgain = true
        }
        if (isNotEquals(isRooting, isRootingPre)) {
            checkAgain = true
        }
        if (isNotEquals(advertisingId, advertisingIdPre)) {
            checkAgain = true
        }
        if (isNotEquals(androidId, androidIdPre)) {
            checkAgain = true
        }
        if (isNotEquals(mdn, mdnPre)) {
            checkAgain = true
        }
        if (isNotEquals(emulator, emulatorPre)) {
            checkAgain = true
        }
        if (isNotEquals(zone, zonePre)) {
            checkAgain = true
        }
        if (isNotEquals(did, didPre)) {
            checkAgain = true
        }
        // The app version is checked twice: in checkDownload against the download-check key, and
        // here against the snapshot key written by SaveDeviceInfoTask.
        if (isNotEquals(curVersion, curVersionPre)) {
            checkAgain = true
        }
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : $checkAgain")
        return checkAgain
    }

    @Deprecated("")
    @Synchronized
    fun saveDeviceInfo() {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()")
        // Returns before anything is written; the task runs on its own thread outside this lock
        // and reads the fields as they are when it runs.
        Thread(SaveDeviceInfoTask).start()
    }

    // 이 두값이 틀린지 검증한다.
    // 하나라도 값이 있으면서 다른경우 true
    private fun isNotEquals(a: String?, b: String?): Boolean {
        // Null and empty count as equal: (null, "") gives false, ("KR", null) gives true.
        return (a ?: "") != (b ?: "")
    }
}
