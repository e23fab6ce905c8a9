/*
 * Wraps membership calls in a signed, encrypted exchange. Outgoing, the JSON body gets a TIMESTAMP
 * header and a SHA-256 SIGNATURE header over the plain body, and is then AES-128 encrypted with a
 * key derived from that timestamp. Incoming, MembershipResponse derives the key from the reply's
 * TIMESTAMP, decrypts, compares the hash with SIGNATURE, and reads result_code. Subclasses set the
 * URL before calling this.
 */
package com.prilerex.hiveprotocol.membership

import com.prilerex.hivecore.Crypto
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

open class Membership : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        // HEADER
        val ts = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("TIMESTAMP", ts)
        Crypto.sha256(coreRequest.body)?.toHexString()?.run {
            coreRequest.header.put("SIGNATURE", this)
        }
        coreRequest.header.put("ISCRYPT", "1")
        // The key is the first 16 hex characters of SHA-256(ts), giving 16 bytes for AES-128. The
        // signature above was taken on the plain body, before this encryption step.
        val password = Crypto.sha256(ts.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
        // The encrypted bytes are Base64 encoded before they replace the body.
        Crypto.encrypt(Crypto.CryptoType.AES128, password, coreRequest.body)?.toBase64Encode()?.run {
            coreRequest.body = this
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class MembershipResponse(coreResponse : Response) : ProtocolResponse(coreResponse) {
        var resultCode = -1
        var resultMsg = ""

        init {
            try {
                if (coreResponse.isSuccess()) {
                    val ts = coreResponse.header.get("TIMESTAMP")
                    val signature = coreResponse.header.get("SIGNATURE")

                    // 해더에 담겨진 타임스탬프정보를 이용하여 sha256 변환 후 hex 변환해서 16자리 만큼 잘라낸 값으로 비밀번호를 생성
                    val password = Crypto.sha256(ts?.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()

                    // 응답메세지를 base64Decode를 거쳐서 바이트로 가져옴.
                    coreResponse.content?.toBase64Decode()?.run {
                        // decrypt하기
                        val decryptContent = Crypto.decrypt(Crypto.CryptoType.AES128, password, this)
                        decryptContent?.run {
                            // 복호화가 완료된 뒤에 내용의 hash를 확인하여 무결성을 체크한다.
                            if (signature == Crypto.sha256(decryptContent)?.toHexString()) {
                                // sha256 체크를 통과하였다면 문자열로 변환
                                setContentString(String(decryptContent))
                            } else {
                                // decrypt에 실패하였으므로 result에 Code를 지정한다.
                                coreResponse.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                            }
                        }
                    }
                    // getInt throws when result_code is missing, and the catch turns that into
                    // resultCode -1 with the exception text.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString())
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }

        /**
         * Success means a non-negative result_code. -1 is both the default and the value set on
         * any exception.
         */
        override fun isSuccess(): Boolean {
            return resultCode >= 0
        }
    }
}
