package com.galvivo.userengagement

import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.promotionv2.Coupon
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import org.json.JSONObject

/** Uses one coupon of an engagement URI ("/promotioncoupon?couponid=...") on the server. */
class UserEngagementCoupon(private val couponCode: String, private val listener: CouponListener) {

    interface CouponListener {
        /** result on the main thread; resultJson is the server's answer (null on a network failure). */
        fun onCouponConsume(result: ResultAPI, resultJson: JSONObject?)
    }

    /**
     * Sends couponid, appid, did and vid plus any kept engagement query parameters, then answers
     * on the main thread.
     */
    fun consume() {
        val req = Protocol { Coupon::class.java.newInstance() }
        val account = AuthV4Impl.accountV4
        req.setParam("couponid", couponCode)
        req.setParam("appid", Configuration.appId)
        req.setParam("did", account.did)
        req.setParam("vid", account.vid)
        // The request is both protocol and target, so the kept query parameters go into its own
        // body.
        appendQueryParameters(req, req)
        req.request {
            val response = it.response
            // Both failures use UserEngagementResponseFail. A transport failure takes its message
            // from the Result, and a refused answer takes it from the server's resultMessage.
            val result = when {
                response.isSuccess() -> ResultAPI()
                response.result.isFailure -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.UserEngagementResponseFail, response.result.message)
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.UserEngagementResponseFail, response.resultMessage)
            }
            // Only a transport failure gives null JSON; a refused answer still hands on its
            // content.
            val json = if (response.result.isFailure) null else response.contentJSONObject
            Handler(Looper.getMainLooper()).post { listener.onCouponConsume(result, json) }
        }
    }
}
