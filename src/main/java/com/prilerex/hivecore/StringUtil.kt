package com.prilerex.hivecore

import android.util.Base64

/** Base64 and lowercase hex. Decoders give null on bad input; Base64 decoding skips line breaks. */
object StringUtil {
    fun ByteArray.toBase64Encode(): ByteArray? = toBase64Encode(this)
    fun ByteArray.toBase64Decode(): ByteArray? = toBase64Decode(this)
    @JvmName("hexOf")
    fun ByteArray.toHexString(): String = toHexString(this)

    fun toBase64Encode(data: ByteArray?, flags: Int = Base64.NO_WRAP): ByteArray? = try {
        Base64.encode(data!!, flags)
    } catch (e: Exception) {
        null
    }

    fun toBase64Decode(data: ByteArray?, flags: Int = Base64.DEFAULT): ByteArray? = try {
        Base64.decode(data!!, flags)
    } catch (e: Exception) {
        null
    }

    /**
     * Each byte gives two lowercase digits, negatives included: {0x0A, -1} gives "0aff".
     */
    fun toHexString(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }

    fun toHexByteArray(hex: String?): ByteArray? = try {
        // An odd length or a non-hex pair gives null; "0aff" gives {0x0A, 0xFF}.
        if (hex!!.length % 2 != 0) null
        else ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    } catch (e: Exception) {
        null
    }

    fun isEmptyString(str: String?) = str.isNullOrEmpty()
}
