/*
 * Base class for login-center calls: it adds the shared body keys, encrypts each request body, and
 * decrypts and verifies each reply, with the AES key taken from a Timestamp header. Subclasses set
 * coreRequest.url and then call this toCoreRequest, which serialises, hashes and encrypts jsonBody
 * before ProtocolRequest runs. LoginCenterResponse's constructor parses errno first, so subclass
 * response constructors can rely on isSuccess.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse

open class LoginCenter: ProtocolRequest() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        // Seconds since the epoch. The same string goes out as a header and also derives the key,
        // as the response side does with its own header.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("Timestamp", timestamp)
        // The hash covers the plain JSON bytes, taken before encryption. If sha1 returns null, no
        // Hash header is sent.
        Crypto.sha1(coreRequest.body)?.let { StringUtil.toHexString(it) }?.let { coreRequest.header.put("Hash", it) }

        // AES key: first 16 hex characters of the SHA-1 of the timestamp
        val aes128Key = Crypto.sha1(timestamp.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0,16)?.toByteArray()
        // Sixteen hex characters give 16 bytes, which is a 128-bit key. If encrypt returns null,
        // the body stays plain JSON.
        Crypto.encrypt(Crypto.CryptoType.AES128, aes128Key, coreRequest.body)?.let { StringUtil.toBase64Encode(it) }?.let {
            coreRequest.body = it
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Deliberately skips the base handling.
    }

    open class LoginCenterResponse(coreResponse: Response): ProtocolResponse(coreResponse) {
        /**
         * Starts at -1 so that isSuccess is false until a reply parses. The catch below resets it
         * to -1.
         */
        var errno = -1
        var error = ""
        var block_title = ""
        var block_message = ""
        var block_html_message = ""
        var block_button = ""
        var block_action = -1
        var block_customerButton = ""
        var block_customerLink = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    val timestamp = coreResponse.header.get("Timestamp")
                    val hash = coreResponse.header.get("Hash")
                    // Same key derivation as the request; the decrypted body is checked against the Hash header
                    val aes128Key = Crypto.sha1(timestamp?.toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0,16)?.toByteArray()
                    coreResponse.content?.let { StringUtil.toBase64Decode(it) }
                        ?.let { Crypto.decrypt(Crypto.CryptoType.AES128, aes128Key, it) }
                        ?.let {
                            // On a mismatch, contentString is left unchanged and the core result
                            // becomes DecryptionFailed, but parsing still continues.
                            if (hash == Crypto.sha1(it)?.let { digest -> StringUtil.toHexString(digest) }) {
                                contentString = String(it)
                            } else {
                                coreResponse.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                            }
                        }

                    // getInt throws when errno is absent; the catch then handles it and leaves
                    // errno at -1.
                    errno = contentJSONObject.getInt("errno")
                    error = contentJSONObject.optString("error")

                    if (errno == 2000) {
                        contentJSONObject.optJSONObject("block")?.let { block ->
                            block_title = block.optString("title")
                            block_message = block.optString("message")
                            block_html_message = block.optString("html_message")
                            block_button = block.optString("button")
                            // These last three reads throw when their key is missing, which leaves
                            // the earlier block fields set but errno reset to -1.
                            block_action = block.getInt("action")
                            block_customerButton = block.getString("customerButton")
                            block_customerLink = block.getString("customerLink")
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }

        override fun isSuccess(): Boolean {
            return errno == 0
        }
    }
}
