package com.galvivo.iapv4.lebi

/**
 * One Lebi purchase as the Lebi server reports it (trade number, buyer, item, amount, date); the
 * original JSON is kept for the receipt.
 */
data class LebiStorePurchaseInfo(
    val tradeNo: Long,
    val uid: Long,
    val vid: Long,
    val billItemId: String,
    val gameName: String,
    val appId: String,
    val tradeMoney: Int,
    val tradeDate: String,
    val itemName: String,
    val originalJson: String
)
