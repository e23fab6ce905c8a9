/*
 * Signs and encrypts JSON request bodies for the auth endpoints, and decrypts and verifies their
 * responses. A request carries a TIMESTAMP header, a SIGNATURE header (SHA-256 hex of the
 * plaintext body) and a body that is AES-128 encrypted and Base64 encoded, with the key derived
 * from the timestamp. AuthV4Response reverses this using the response's own TIMESTAMP and
 * SIGNATURE headers, then reads result_code and result_msg. Block details are parsed on demand by
 * setBlacklistData and cached after the first success.
 */
package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil.toBase64Decode
import com.prilerex.hivecore.StringUtil.toBase64Encode
import com.prilerex.hivecore.StringUtil.toHexString
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import java.util.Locale

open class AuthV4 : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        // Whole seconds, truncated: for example, 12345678 ms gives "12345".
        val timeStampString = ((System.currentTimeMillis() / 1000).toString())
        coreRequest.header["TIMESTAMP"] = timeStampString
        // The signature is taken over the plaintext before encryption, so the receiver checks it
        // only after decrypting. If sha256 returns null, no SIGNATURE header is sent.
        Crypto.sha256(coreRequest.body)?.toHexString()?.let { coreRequest.header["SIGNATURE"] = it }
        coreRequest.header["ISCRYPT"] = "1" /**암복호화가 가장 마지막에 있어야 함 */
        // AES key: first 16 hex characters of the SHA-256 of the timestamp
        val keySafeToByte = Crypto.sha256(timeStampString.toByteArray())?.toHexString()
            ?.substring(0, 16)?.toByteArray()
        // The Base64 ciphertext replaces the body only when encrypt returns a value.
        Crypto.encrypt(Crypto.CryptoType.AES128, keySafeToByte, coreRequest.body)
            ?.toBase64Encode()?.let { coreRequest.body = it }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {}

    open class AuthV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 when the transport failed or parsing threw. Only 0 counts as success.
         */
        var resultCode: Int = -1
        var resultMsg: String = ""

        /**
         * Caches a successful parse so that repeat calls return true without reparsing. Failures
         * are not cached, so a later call tries again.
         */
        private var isSetBlacklistData = false
        var blockTitle: String = ""
        var blockMsg: String = ""
        var blockHtmlMsg: String = ""
        var blockUrl: String = ""
        var blockAction: Int = 2
        var remainingTime: Int = -1
        var remainingTimeMsg: String = ""
        var blockButton: String = ""
        var blockCustomerButton: String = ""
        var blockCustomerLink: String = ""

        override fun isSuccess() = resultCode == 0

        /**
         * Returns false when "data" is missing or JSON null, or when it is not an object, in which
         * case getJSONObject throws and the exception is caught.
         */
        fun setBlacklistData(): Boolean {
            if (isSetBlacklistData) {
                return true
            }

            if (contentJSONObject.isNull("data")) {
                isSetBlacklistData = false
                return false
            }

            try {
                val blacklistData = contentJSONObject.getJSONObject("data")
                blockTitle = blacklistData.optString("block_category_title")
                blockMsg = blacklistData.optString("block_msg")
                blockHtmlMsg = blacklistData.optString("block_html_msg")
                blockUrl = blacklistData.optString("block_category_url")
                blockAction = blacklistData.optInt("block_category_action", 2)
                remainingTime = blacklistData.optInt("remaining_time", -1)
                remainingTimeMsg = blacklistData.optString("remaining_time_msg", "")
                blockButton = blacklistData.optString("block_button")
                blockCustomerButton = blacklistData.optString("customerButton")
                blockCustomerLink = blacklistData.optString("customerLink")

                // A blank button label falls back to the platform's ok string, or "OK" when that
                // is blank, upper-cased with Locale.US.
                if (blockButton.isBlank()) {
                    blockButton = HiveCoreInitProvider.initContext.resources.getString(android.R.string.ok)
                        .ifBlank { "OK" }
                        .toUpperCase(Locale.US)
                }

                // Without an HTML message, the plain message is reused with newlines converted, so
                // "a\nb" becomes "a<br>b".
                if (blockHtmlMsg.isBlank()) {
                    blockHtmlMsg = blacklistData.optString("block_msg")
                    blockHtmlMsg = blockHtmlMsg.replace("\n", "<br>")
                }

                isSetBlacklistData = true
                return true
            } catch (e: Exception) {
                Logger.protocolLog("invaild blacklist data: $e", Logger.LogType.Warning)
                isSetBlacklistData = false
                return false
            }
        }

        init {
            try {
                if (coreResponse.isSuccess()) {
                    val timestamp = coreResponse.header["TIMESTAMP"]
                    val signature = coreResponse.header["SIGNATURE"]

                    // The key is derived from the response's TIMESTAMP header in the same way the
                    // request derives its key.
                    val keySafeToByte = Crypto.sha256(timestamp?.toByteArray())?.toHexString()
                        ?.substring(0, 16)?.toByteArray()

                    val contentBase64Decode = coreResponse.content?.toBase64Decode()
                    val decrypt = contentBase64Decode?.let {
                        Crypto.decrypt(
                            Crypto.CryptoType.AES128,
                            keySafeToByte,
                            it
                        )
                    }

                    // contentString is replaced only when the SHA-256 of the decrypted bytes
                    // matches SIGNATURE. On a mismatch, the core result becomes DecryptionFailed.
                    // When decryption yields null, the content is left as received.
                    if (decrypt != null) {
                        val decryptToSignature = Crypto.sha256(decrypt)?.toHexString()
                        if (signature != decryptToSignature) {
                            coreResponse.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                        } else {
                            contentString = String(decrypt, Charsets.UTF_8)
                        }
                    }

                    // getInt throws if result_code is missing; the catch then resets resultCode to
                    // -1.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }
}
