/*
 * Builds request objects for the server's active-user and login-center calls. Each method creates
 * a new Protocol, reads the stored values it needs from Property.INSTANCE at the moment it is
 * called, fills parameters through setParam, and returns the Protocol to its caller. ActiveUser
 * builders name their request through KEY_api and add device and app details from Android and the
 * configuration. Most LoginCenter builders instead send credentials kept in the guest and account
 * slots of the store, and login and update also send social UID data. The builders keep no state
 * of their own, so what they send depends on what other code has already written to
 * Property.INSTANCE and, for agreement, on AuthImpl.loginedVid.
 */
package com.galvivo.auth

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.Agreement
import com.prilerex.hiveprotocol.activeuser.Download
import com.prilerex.hiveprotocol.activeuser.GetAgreement
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.activeuser.SessionLog
import com.prilerex.hiveprotocol.activeuser.UpdateDid
import com.prilerex.hiveprotocol.logincenter.GetUid
import com.prilerex.hiveprotocol.logincenter.GetVid
import com.prilerex.hiveprotocol.logincenter.GuestLogin
import com.prilerex.hiveprotocol.logincenter.Login
import com.prilerex.hiveprotocol.logincenter.Logout
import com.prilerex.hiveprotocol.logincenter.PreLogin
import com.prilerex.hiveprotocol.logincenter.Update
import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.userengagement.appendQueryParameters
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

internal object AuthNetwork {

    /**
     * Every builder in this group sets KEY_api to a request name and adds appid, and five of the
     * six add platform and country. Optional stored values are usually skipped when blank rather
     * than sent empty.
     */
    object ActiveUser {

        /**
         * Reads did and the two stored agreement scheme strings before filling params. Each of
         * these, and AuthImpl.loginedVid, is added only when non-blank, so with nothing stored the
         * request carries just api, appid, appversion, platform and country.
         */
        fun agreement(): Protocol<Agreement> {
            return Protocol<Agreement>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)
                val agreementScheme = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
                val adAgreement = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)

                // All params are set inside this one try. An exception stops filling at that step,
                // and the Protocol is still returned with whatever was set before it; the only
                // trace is the warning below.
                try {
                    setParam(HiveKeys.KEY_api, "agreement")
                    setParam(HiveKeys.KEY_appid, Configuration.appId)
                    setParam(HiveKeys.KEY_appversion, Android.appVersion)
                    setParam(HiveKeys.KEY_platform, Platform.platform)
                    if (!did.isNullOrBlank()) setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_country, Android.country)
                    if (!agreementScheme.isNullOrBlank()) setParam(HiveKeys.KEY_agreement, agreementScheme)
                    if (!adAgreement.isNullOrBlank()) setParam(HiveKeys.KEY_agreement_ex, adAgreement)
                    if (!AuthImpl.loginedVid.isNullOrBlank()) setParam(HiveKeys.KEY_vid, AuthImpl.loginedVid)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] agreement Exception: $e")
                }
            }
        }

        /**
         * Unlike agreement, this builder sets did and the install referrer without a blank check,
         * so a null read from Property.INSTANCE is passed straight to setParam.
         */
        fun download(): Protocol<Download> {
            return Protocol<Download>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)
                val installReferrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)

                // The versions object is built in its own try, so a failure there leaves it partly
                // filled without stopping the outer params. It carries two fixed literal version
                // strings, one under KEY_hivev4 and one under core.
                val versions = JSONObject().apply {
                    try {
                        put(HiveKeys.KEY_hivev4, "4.15.0.5KS")
                        put("core", "1.0.0")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                try {
                    setParam(HiveKeys.KEY_api, "download")
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_appversion, Android.appVersion)
                    setParam(HiveKeys.KEY_platform, Platform.platform)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                    setParam(HiveKeys.KEY_osversion, Android.oSVersion)
                    setParam(HiveKeys.KEY_device, Android.deviceModel)
                    setParam(HiveKeys.KEY_country, Android.country)
                    // Rooting is sent as the string "1" or "0", while the emulator flag is passed
                    // as whatever Android.isEmulator() returns. updateDid sends both flags the
                    // same way, so a change to their format has to be made in both builders.
                    setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                    setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                    setParam(HiveKeys.KEY_referrer, installReferrer)
                    setParam(HiveKeys.KEY_versions, versions)
                    setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                    setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                    // The zone is sent by its name string.
                    setParam(HiveKeys.KEY_zone, ConfigurationImpl.zone.name)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] download Exception: $e")
                }
            }
        }

        /**
         * Sends the stored AGREEMENT_EX_STATE under KEY_agreement_sms, next to a fixed agreement
         * version. did is added only when it is non-blank.
         */
        fun getAgreement(): Protocol<GetAgreement> {
            return Protocol<GetAgreement>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)
                // The stored value is parsed as an integer. "3" gives 3, while "3a" or a missing
                // value gives JSONObject.NULL, so the sms key is still set, carrying a JSON null
                // instead of being left out.
                val smsVersion: Any? = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_STATE)?.let {
                    try {
                        Integer.parseInt(it)
                    } catch (e: Exception) {
                        JSONObject.NULL
                    }
                } ?: JSONObject.NULL
                try {
                    setParam(HiveKeys.KEY_api, "get_agreement")
                    setParam(HiveKeys.KEY_appid, Configuration.appId)
                    setParam(HiveKeys.KEY_appversion, Android.appVersion)
                    setParam(HiveKeys.KEY_platform, Platform.platform)

                    if (!did.isNullOrBlank()) setParam(HiveKeys.KEY_did, did)

                    setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                    setParam(HiveKeys.KEY_country, Android.country)
                    // The agreement version is always sent as 0 here, whatever has been stored.
                    setParam(HiveKeys.KEY_agreement_version, 0)
                    setParam(HiveKeys.KEY_agreement_sms, smsVersion)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] getAgreement Exception: $e")
                }
            }
        }

        /**
         * Sends the device's local time and its zone offset, both in seconds, along with the usual
         * app and device params.
         */
        fun getNotice(): Protocol<GetNotice> {
            return Protocol<GetNotice>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)

                // timestamp is the epoch time shifted by the default zone's offset at this
                // instant, and that offset includes daylight saving when it applies. For example,
                // currentTime 10,000,500 ms with a UTC+9 offset of 32,400,000 ms gives 42,400,500.
                val currentTime = System.currentTimeMillis()
                val timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                val timestamp = currentTime + timeZoneOffset
                try {
                    setParam(HiveKeys.KEY_api, "get_notice")
                    setParam(HiveKeys.KEY_appid, Configuration.appId)
                    setParam(HiveKeys.KEY_appversion, Android.appVersion)
                    setParam(HiveKeys.KEY_platform, Platform.platform)

                    if (!did.isNullOrBlank()) setParam(HiveKeys.KEY_did, did)

                    setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                    setParam(HiveKeys.KEY_country, Android.country)
                    // Both values are turned into whole seconds by integer division, which drops
                    // the remainder. The example above sends timestamp 42,400 and timezone_offset
                    // 32,400, and a UTC-5 offset of -18,000,000 ms sends -18,000.
                    setParam(HiveKeys.KEY_timestamp, timestamp / 1000)
                    setParam(HiveKeys.KEY_timezone_offset, timeZoneOffset / 1000)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] getNotice Exception: $e")
                }
            }
        }

        /**
         * Sends only api, appid, did and the stored session list, without appversion, platform or
         * country.
         */
        fun sessionLog(): Protocol<SessionLog> {
            return Protocol<SessionLog>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)
                // SESSION_DATA is parsed as a JSON array. A missing value, or text that is not a
                // JSON array, yields null, and the sessions key is then left out instead of the
                // whole request failing.
                val sessions = try {
                    val sessionString = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)
                    if (sessionString != null) JSONArray(sessionString) else null
                } catch (e: Exception) {
                    null
                }
                try {
                    setParam(HiveKeys.KEY_api, "session_log")
                    setParam(HiveKeys.KEY_appid, Configuration.appId)
                    // did is tested with StringUtil.isEmptyString here, not with isNullOrBlank as
                    // in the other builders, so whitespace-only values follow that helper's own
                    // rule.
                    if (!StringUtil.isEmptyString(did)) setParam(HiveKeys.KEY_did, did)
                    if (sessions != null) setParam(HiveKeys.KEY_sessions, sessions)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] sessionLog Exception: $e")
                }
            }
        }

        /**
         * Sends the device profile together with android_id, the OS API level as a string and the
         * app version under KEY_app_version. did is set without a blank check, so a null read from
         * the store is passed on as is.
         */
        fun updateDid(): Protocol<UpdateDid> {
            return Protocol<UpdateDid>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)
                try {
                    setParam(HiveKeys.KEY_api, "update_did")
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_platform, Platform.platform)

                    setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                    setParam(HiveKeys.KEY_android_id, Android.androidId)
                    setParam(HiveKeys.KEY_osversion, Android.oSVersion)
                    setParam(HiveKeys.KEY_device, Android.deviceModel)
                    setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                    setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                    setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                    setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                    setParam(HiveKeys.KEY_zone, ConfigurationImpl.zone.name)
                    setParam(HiveKeys.KEY_country, Android.country)
                    setParam(HiveKeys.KEY_os_api_level, Android.oSVersionCode.toString())
                    setParam(HiveKeys.KEY_app_version, Android.appVersion)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] updateDid Exception: $e")
                }
            }
        }
    }

    /**
     * None of these builders sets KEY_api, and each sets appid first. Four of them send platform
     * as the literal "hub".
     */
    object LoginCenter {

        /**
         * Uses only the guest slot. The stored guest vid, vid type and sessionkey are sent
         * together only when both vid and sessionkey are non-blank, so with nothing stored the
         * request carries appid, did and country, plus whatever appendQueryParameters adds.
         */
        fun guestLogin(): Protocol<GuestLogin> {
            return Protocol<GuestLogin>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)
                val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                val vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                val sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

                try {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    if (!vid.isNullOrBlank() && !sessionKey.isNullOrBlank()) {
                        setParam(HiveKeys.KEY_vid, vid)
                        setParam(HiveKeys.KEY_vid_type, vidType)
                        setParam(HiveKeys.KEY_sessionkey, sessionKey)
                    }
                    setParam(HiveKeys.KEY_country, Android.country)
                    // appendQueryParameters receives this Protocol as both arguments and runs
                    // after the other params are set. It sits inside the try, so an exception it
                    // throws is logged like any other.
                    appendQueryParameters(this, this)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] guestLogin Exception: $e")
                }
            }
        }

        /**
         * Sends the given vid list together with the stored credentials chosen below, and did as
         * read from the store.
         */
        fun getUid(vidList: ArrayList<String>): Protocol<GetUid> {
            return Protocol<GetUid>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)

                var guestVid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                var guestVidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                var guestSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

                val accountVid: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
                val accountVidType: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
                val accountSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

                // Each of vid, vidType and sessionKey is chosen on its own: the account value if
                // non-blank, else the guest value if non-blank, else null. The three are not tied
                // together, so an account vid "A" with a blank account sessionkey and a guest
                // sessionkey "G" sends vid A with sessionkey G.
                val vid = if (accountVid.isNullOrBlank()) {
                    if (guestVid.isNullOrBlank()) null else guestVid
                } else accountVid

                val vidType = if (accountVidType.isNullOrBlank()) {
                    if (guestVidType.isNullOrBlank()) null else guestVidType
                } else accountVidType

                val sessionKey = if (accountSessionKey.isNullOrBlank()) {
                    if (guestSessionKey.isNullOrBlank()) null else guestSessionKey
                } else accountSessionKey

                try {
                    setParam(HiveKeys.KEY_appid, Configuration.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_platform, "hub")
                    // Unlike login, these three are set even when null, with no check that vid and
                    // sessionkey are both present.
                    setParam(HiveKeys.KEY_vid, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                    setParam(HiveKeys.KEY_sessionkey, sessionKey)
                    // The list is copied into a JSONArray in its own order, and an empty list
                    // sends an empty array.
                    val arrayList = JSONArray(vidList)
                    setParam(HiveKeys.KEY_vid_list, arrayList)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] getUid Exception: $e")
                }
            }
        }

        /**
         * Mirrors getUid with the same credential selection, but sends the caller's uid list under
         * KEY_uid_list.
         */
        fun getVid(uidList:ArrayList<String>): Protocol<GetVid> {
            return Protocol<GetVid>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)

                var guestVid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                var guestVidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                var guestSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

                val accountVid: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
                val accountVidType: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
                val accountSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

                // The same per-field account-then-guest fallback as in getUid, so mixed slots can
                // be sent here as well.
                val vid = if (accountVid.isNullOrBlank()) {
                    if (guestVid.isNullOrBlank()) null else guestVid
                } else accountVid

                val vidType = if (accountVidType.isNullOrBlank()) {
                    if (guestVidType.isNullOrBlank()) null else guestVidType
                } else accountVidType

                val sessionKey = if (accountSessionKey.isNullOrBlank()) {
                    if (guestSessionKey.isNullOrBlank()) null else guestSessionKey
                } else accountSessionKey

                try {
                    setParam(HiveKeys.KEY_appid, Configuration.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_platform, "hub")
                    setParam(HiveKeys.KEY_vid, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                    setParam(HiveKeys.KEY_sessionkey, sessionKey)
                    val arrayList = JSONArray(uidList)
                    setParam(HiveKeys.KEY_uid_list, arrayList)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] getVid Exception: $e")
                }
            }
        }

        /**
         * Combines the social UID and its session token, read from SocialKeys at call time and set
         * even when null, with the vid credentials selected below.
         */
        fun login(): Protocol<Login> {
            return Protocol<Login>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)

                var guestVid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                var guestVidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                var guestSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

                val accountVid: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
                val accountVidType: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
                val accountSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

                // Blank values become null through this selection, so the check further down only
                // has to look for null.
                val vid = if (accountVid.isNullOrBlank()) {
                    if(guestVid.isNullOrBlank()) null else guestVid
                }  else accountVid

                val vidType = if (accountVidType.isNullOrBlank()) {
                    if (guestVidType.isNullOrBlank()) null else guestVidType
                } else accountVidType

                val sessionKey = if (accountSessionKey.isNullOrBlank()) {
                    if (guestSessionKey.isNullOrBlank()) null else guestSessionKey
                } else accountSessionKey

                try {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_platform, "hub")
                    setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                    setParam(HiveKeys.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                    // The three vid params are added only when both the chosen vid and the chosen
                    // sessionKey are non-null. vidType is not checked, so it may be sent as null
                    // alongside them.
                    if (!vid.isNullOrBlank() && !sessionKey.isNullOrBlank()) {
                        setParam(HiveKeys.KEY_vid, vid)
                        setParam(HiveKeys.KEY_vid_type, vidType)
                        setParam(HiveKeys.KEY_sessionkey, sessionKey)
                    }
                    // As in guestLogin, appendQueryParameters is called last, so it runs on the
                    // Protocol with every other param already in place.
                    appendQueryParameters(this, this)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] login Exception: $e")
                }
            }
        }

        /**
         * Sends the selected credentials without platform or country, setting each of the three
         * even when it is null.
         */
        fun logout(): Protocol<Logout> {
            return Protocol<Logout>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)

                var guestVid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                var guestVidType: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                var guestSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

                val accountVid: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
                val accountVidType: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
                val accountSessionKey: String? = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

                // The same independent account-then-guest choice per field as in getUid and login.
                val vid = if (accountVid.isNullOrBlank()) {
                    if (guestVid.isNullOrBlank()) null else guestVid
                } else accountVid

                val vidType = if (accountVidType.isNullOrBlank()) {
                    if (guestVidType.isNullOrBlank()) null else guestVidType
                } else accountVidType

                val sessionKey = if (accountSessionKey.isNullOrBlank()) {
                    if (guestSessionKey.isNullOrBlank()) null else guestSessionKey
                } else accountSessionKey

                try {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_vid, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                    setParam(HiveKeys.KEY_sessionkey, sessionKey)
                } catch (e: Exception) {
                    // An exception here is printed through printStackTrace, not logged through
                    // LoggerImpl.
                    e.printStackTrace()
                }
            }
        }

        /**
         * Builds the smallest request in this file: appid, plus did only when it is non-blank.
         */
        fun preLogin(): Protocol<PreLogin> {
            return Protocol<PreLogin>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)
                try {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    if (!did.isNullOrBlank()) setParam(HiveKeys.KEY_did, did)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] preLogin Exception: $e")
                }
            }
        }

        /**
         * Reads only the guest slot, never the account values, and sends those three values
         * without any blank check. They go out with the social UID, its token and the caller's
         * updateVid, which is passed through as given.
         */
        fun update(updateVid: String): Protocol<Update> {
            return Protocol<Update>().apply {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)
                val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                val vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                val sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

                try {
                    setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    setParam(HiveKeys.KEY_did, did)
                    setParam(HiveKeys.KEY_vid, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                    setParam(HiveKeys.KEY_sessionkey, sessionKey)
                    // Platform is the same "hub" literal used by getUid, getVid and login.
                    setParam(HiveKeys.KEY_platform, "hub")
                    setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                    setParam(HiveKeys.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                    setParam(HiveKeys.KEY_update_vid, updateVid)
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[AuthNetwork] update Exception: $e")
                }
            }
        }
    }
}
