/*
 * Records and reads back, for each promotion badge target, the epoch second at which its contents
 * were last requested, keeping the value in the shared Property store. memorizeContentsRequest
 * stores the current second under a key built from the target's promotionKey plus an optional
 * content key, calls writeProperties, and then logs the NEWS and NOTICE times.
 * getTimeContentsRequested rebuilds the same key to read the value back.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal object PromotionBadgeManager {
    fun memorizeContentsRequest(promotionBadgeTarget: Promotion.PromotionBadgeTarget, contentKey: String?) {
        val currentTimeSec = System.currentTimeMillis() / 1000
        // The content key is appended with no separator: promotionKey P with content key 42 gives
        // P42. A null or blank content key leaves just P, which is the same entry as the plain
        // target.
        var key = ""
        key += promotionBadgeTarget.promotionKey
        if (!contentKey.isNullOrBlank()) {
            key += contentKey
        }

        val value = currentTimeSec.toString()
        Property.INSTANCE.setValue(key, value)
        LoggerImpl.i(Promotion.TAG, "[BadgeManager::memorize..()] key : " + promotionBadgeTarget.promotionKey + ", value : " + currentTimeSec)
        Property.INSTANCE.writeProperties()

        printTimeCoutentsRequested()
    }

    /**
     * The key must be built exactly as in memorizeContentsRequest. A missing or non-numeric value
     * returns 0.
     */
    fun getTimeContentsRequested(promotionBadgeTarget: Promotion.PromotionBadgeTarget, contentKey: String?): Long {
        try {
            var key = ""
            key += promotionBadgeTarget.promotionKey
            if (!contentKey.isNullOrBlank()) {
                key += contentKey
            }

            val value = Property.INSTANCE.getValue(key)
            if (value != null) {
                return java.lang.Long.valueOf(value)!!
            }

        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Logs only NEWS and NOTICE with null content keys. Each figure is the whole elapsed span in
     * its own unit, so 3,700 s logs as 1 h 61 m 3700 s. An unset target reads 0, so its elapsed
     * time equals the current epoch second.
     */
    private fun printTimeCoutentsRequested() {
        val currentTimeSec = System.currentTimeMillis() / 1000
        LoggerImpl.i(Promotion.TAG, "[BadgeManager::printTimeContentsRequested()] : ")
        LoggerImpl.i(Promotion.TAG, ":: Let's check the time contents has requested. \n:: Now : $currentTimeSec")
        val timeContentsRequestedNews = getTimeContentsRequested(Promotion.PromotionBadgeTarget.NEWS, null)
        val timeContentsRequestedNotice = getTimeContentsRequested(Promotion.PromotionBadgeTarget.NOTICE, null)
        LoggerImpl.i(Promotion.TAG, ":: [timeContentsRequestedNews] was called at " + timeContentsRequestedNews.toString() + " and is "
                            + (currentTimeSec - timeContentsRequestedNews) / 3600 + " h "
                            + (currentTimeSec - timeContentsRequestedNews) / 60 + " m "
                            + (currentTimeSec - timeContentsRequestedNews) + " s before.")
        LoggerImpl.i(Promotion.TAG, ":: [timeContentsRequestedNotice] was called at " + timeContentsRequestedNotice.toString() + " and is "
                + (currentTimeSec - timeContentsRequestedNotice) / 3600 + " h "
                + (currentTimeSec - timeContentsRequestedNotice) / 60 + " m "
                + (currentTimeSec - timeContentsRequestedNotice) + " s before.")

    }

    enum class BadgeType private constructor(val value: String) {
        NEW("new"),
        HOT("hot")
    }

}
