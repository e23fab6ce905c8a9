package com.galvivo.ui.promotion.news

import com.galvivo.promotion.PromotionNetwork
import org.json.JSONObject

/** The news board's tabs and gift box icon, from the navigation answer's "result". */
class Navigation(json: JSONObject) {
    val giftBoxIconUrl: String = json.optString("gift_box_icon")
    val menuList = ArrayList<PromotionNetwork.Menu>()

    init {
        // A missing "menu" array leaves menuList empty. Entries that are not JSON objects are
        // skipped, so tab indexes follow the kept menus.
        val menus = json.optJSONArray("menu")
        if (menus != null) {
            for (i in 0 until menus.length()) {
                menus.optJSONObject(i)?.let { menuList.add(PromotionNetwork.Menu(it)) }
            }
        }
    }
}
