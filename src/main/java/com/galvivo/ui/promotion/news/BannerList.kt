package com.galvivo.ui.promotion.news

import org.json.JSONArray
import org.json.JSONObject

/** The banners of one native news tab, from the banner list answer's "banner" array. */
class BannerList(array: JSONArray) {

    class Banner(json: JSONObject) {
        val pid: Int = json.optInt("pid")
        val image: String = json.optString("image")
        val link: String = json.optString("link")
    }

    /**
     * Entries of the "banner" array that are not JSON objects are skipped, so the list can be
     * shorter than the array.
     */
    val bannerList = ArrayList<Banner>()

    init {
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let { bannerList.add(Banner(it)) }
        }
    }
}
