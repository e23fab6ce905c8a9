/*
 * Shared base for profile requests. toCoreRequest serializes the JSON body, stamps a seconds
 * timestamp, signs the plain body with its SHA-256 hex, then swaps in an AES128-encrypted, Base64
 * body keyed from that timestamp. ProfileApiResponse reverses the steps using the reply's
 * TIMESTAMP and SIGNATURE headers, then reads result_code and result_msg. Subclasses set
 * coreRequest.url and then call super.toCoreRequest().
 */
package com.prilerex.hiveprotocol.profileapi

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Crypto.CryptoType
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

open class ProfileApi : ProtocolRequest() {
    internal override fun toCoreRequest(): Request {
        jsonBody.putCI()

        coreRequest.body = jsonBody.toString().toByteArray()

        // timestamp
        val timestamp: String = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("TIMESTAMP", timestamp)

        // signed body
        val bodySign = Crypto.sha256(coreRequest.body)?.let { it.toHexString() }
        if (bodySign != null) {
            coreRequest.header.put("SIGNATURE", bodySign)
        }

        // encrypt body
        coreRequest.header.put("ISCRYPT", "1")
        // The key is the first 16 characters of the hash's hex string, taken as 16 bytes for
        // AES-128. ProfileApiResponse derives its key the same way from the reply's TIMESTAMP.
        val aesKey = Crypto.sha256(timestamp.toByteArray())?.let { it.toHexString()?.substring(0, 16)?.toByteArray() }
        val bytes_encryptedBody = Crypto.encrypt(CryptoType.AES128, aesKey, coreRequest.body)
        // If encryption or encoding returns null, the body set earlier is left unchanged.
        if (bytes_encryptedBody != null) {
            bytes_encryptedBody.toBase64Encode()?.let { coreRequest.body = it }
        }

        return super.toCoreRequest()
    }

    /**
     * Parses nothing; subclasses call it and then build their own response type.
     */
    internal override fun toResponse(coreResponse: Response) {
        // nop
    }

    open class ProfileApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Starts at -1, so isSuccess() is false unless a result_code is parsed.
         */
        var resultCode: Int = -1
        var resultMsg: String = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    val timestamp = coreResponse.header.get("TIMESTAMP")
                    val signature = coreResponse.header.get("SIGNATURE")

                    val aesKey = Crypto.sha256(timestamp?.toByteArray())?.let { it.toHexString()?.substring(0, 16)?.toByteArray() }

                    // DECRYPT
                    coreResponse.content?.toBase64Decode()?.let { bytes_encryptBody ->
                        Crypto.decrypt(CryptoType.AES128, aesKey, bytes_encryptBody)?.let { bytes_originalBody ->

                            val bodySignature = Crypto.sha256(bytes_originalBody)?.toHexString()

                            // Content is accepted only when the SHA-256 hex of the decrypted bytes
                            // equals the SIGNATURE header, mirroring how requests are signed.
                            if (signature == bodySignature) {
                                setContentString(String(bytes_originalBody))
                            } else {
                                coreResponse.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                            }
                        }
                    }

                    // getInt throws when result_code is absent or not numeric, which lands in the
                    // catch; optString gives "" when result_msg is missing.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString())
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean {
            // Zero and positive codes count as success; -1 marks local or parse failures.
            return resultCode >= 0
        }
    }
}
