/*
 * Asks the server whether the device should use PGS, sending an encrypted body and reading an
 * encrypted reply. The constructor adds the app id and retry keys to jsonBody. toCoreRequest lets
 * the base class fill coreRequest, then adds a seconds timestamp header and an MD5 auth-key header
 * over the plain body, and replaces the body with its AES-128, Base64 form. DeviceUsePgsResponse
 * reverses this using the timestamp and auth key read from the reply headers, then reads use_pgs
 * and maxretrypgs.
 */
package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import kotlin.text.Charsets

class DeviceUsePgs internal constructor() : SocialApi() {

    lateinit var response: DeviceUsePgsResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_retrypgs)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceUsePGS
        // super runs first because the hashing and encryption below work on the body it leaves in
        // coreRequest; its return value is dropped and coreRequest itself is returned.
        super.toCoreRequest()

        // Seconds since the epoch as a decimal string; this one string is both sent as a header
        // and used to seed the AES key.
        val REQ_TIMESTAMP = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("REQ-TIMESTAMP", REQ_TIMESTAMP)

        // Auth key is the MD5 hex of the plain body
        var md5Hash: ByteArray? = Crypto.md5(coreRequest.body)
        var REQ_AUTHKEY: String? = md5Hash?.let { StringUtil.toHexString(it) }
        REQ_AUTHKEY?.let { coreRequest.header.put("REQ-AUTHKEY", it) }

        // AES key is the first 16 hex chars of the MD5 of the timestamp
        var md5Key: ByteArray? = Crypto.md5(REQ_TIMESTAMP.toByteArray(Charsets.UTF_8))
        var md5KeyStr: String? = md5Key?.let { StringUtil.toHexString(it) }
        // An MD5 digest is 16 bytes, or 32 hex chars; taking the first 16 chars as UTF-8 gives
        // exactly 16 bytes, the AES-128 key size.
        var aes128Key: ByteArray? = md5KeyStr?.substring(0, 16)?.toByteArray(Charsets.UTF_8)

        var encryptData: ByteArray? =
            Crypto.encrypt(Crypto.CryptoType.AES128, aes128Key, coreRequest.body)
        var base64Data: ByteArray? = encryptData?.let { with(StringUtil) { it.toBase64Encode() } }
        // If any step above yields null, the body stays plain while the timestamp and auth-key
        // headers are still set.
        base64Data?.let { coreRequest.body = it }

        return coreRequest
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = DeviceUsePgsResponse(coreResponse)
    }

    class DeviceUsePgsResponse internal constructor(coreResponse: Response) :
        SocialApi.SocialApiResponse(coreResponse) {

        var usePgs: Boolean = false
        var maxRetryPgs: Int = 1

        init {
            try {
                // Any exception in here, such as getInt failing on a missing error_code, is logged
                // and turns into errorCode -1 with the exception text as errorMsg.
                if (coreResponse.isSuccess) {
                    val REQ_TIMESTAMP = coreResponse.header.get("REQ-TIMESTAMP")
                    val REQ_AUTHKEY = coreResponse.header.get("REQ-AUTHKEY")

                    val md5Key: ByteArray? =
                        Crypto.md5(REQ_TIMESTAMP?.toByteArray(Charsets.UTF_8))
                    val md5KeyStr: String? = md5Key?.let { StringUtil.toHexString(it) }
                    // Rebuilds the same 16-byte key as the request side, this time from the
                    // timestamp header of the reply.
                    val aes128Key: ByteArray? =
                        md5KeyStr?.substring(0, 16)?.toByteArray(Charsets.UTF_8)

                    coreResponse.content?.let {
                        var base64Data: ByteArray? = with(StringUtil) { it.toBase64Decode() }
                        base64Data?.let { bd ->
                            var decryptData: ByteArray? =
                                Crypto.decrypt(Crypto.CryptoType.AES128, aes128Key, bd)
                            decryptData?.let { dd ->
                                // Decrypted content must match the auth key sent in the header
                                var md5Hash: ByteArray? = Crypto.md5(dd)
                                var checkAuthKey: String? = md5Hash?.let { StringUtil.toHexString(it) }
                                // On a mismatch contentString is left untouched and the result
                                // becomes DecryptionFailed.
                                if (REQ_AUTHKEY == checkAuthKey) {
                                    contentString = String(dd, Charsets.UTF_8);
                                } else {
                                    coreResponse.result =
                                        Result(
                                            Result.Code.DecryptionFailed,
                                            "decrypt failed."
                                        )
                                }
                            }
                        }
                    }

                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")

                    if (isSuccess) {
                        // The defaults false and 1 hold when the reply is unsuccessful or these
                        // fields are missing.
                        usePgs = contentJSONObject.optBoolean("use_pgs", false)
                        maxRetryPgs = contentJSONObject.optInt("maxretrypgs", 1)
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }
    }
}
