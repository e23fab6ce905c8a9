/*
 * Offers AES-128 and RSA encryption helpers over strings and byte arrays. Each AES overload
 * converts its arguments to UTF-8 bytes and falls through to the ByteArray-key version, which
 * derives the key by hashing and hands the work to the hivecore cipher. Encrypt Base64-encodes its
 * result, and decrypt Base64-decodes its input first. AES errors are printed and become null,
 * which the String overloads turn into an empty string. RSA reads a PEM public key through
 * getOnlyKey and toRsaPublicKey and lets its exceptions propagate to the caller.
 */
package com.galvivo.base

import android.util.Base64

import com.prilerex.hivecore.Crypto.CryptoType.AES128
import com.prilerex.hivecore.Crypto.HashType
import com.prilerex.hivecore.StringUtil

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object Crypto {
    fun encryptAES(cryptoHashType: HashType, cryptoKey: String, plainText: String): String {
        // Flag 4 here is the same flag decryptAES uses to Base64-decode, so text produced by this
        // overload can be passed back to the String decryptAES.
        return encryptAES(cryptoHashType, cryptoKey, plainText.toByteArray(StandardCharsets.UTF_8), 4)?.toString(StandardCharsets.UTF_8) ?: ""
    }

    fun encryptAES(cryptoHashType: HashType, cryptoKey: String, plainText: ByteArray, base64Flag: Int): ByteArray? {
        return encryptAES(cryptoHashType, cryptoKey.toByteArray(StandardCharsets.UTF_8), plainText, base64Flag)
    }

    fun encryptAES(cryptoHashType: HashType, cryptoKey: ByteArray, plainText: ByteArray, base64Flag: Int): ByteArray? {
        return try {
            // The AES key is the first 16 hex characters of the hash of cryptoKey, used as 16
            // ASCII bytes, which is the AES-128 key length. A hash shorter than 16 characters,
            // including the empty string createHash returns on failure, makes substring throw, and
            // the method then returns null.
            com.prilerex.hivecore.Crypto.encrypt(AES128, createHash(cryptoHashType, cryptoKey).substring(0, 16).toByteArray(StandardCharsets.UTF_8), plainText)?.let { StringUtil.toBase64Encode(it, base64Flag) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun decryptAES(cryptoHashType: HashType, cryptoKey: String, cipherText: String): String {
        return decryptAES(cryptoHashType, cryptoKey, cipherText.toByteArray(StandardCharsets.UTF_8))?.toString(StandardCharsets.UTF_8) ?: ""
    }

    fun decryptAES(cryptoHashType: HashType, cryptoKey: String, cipherText: ByteArray): ByteArray? {
        return decryptAES(cryptoHashType, cryptoKey.toByteArray(StandardCharsets.UTF_8), cipherText)
    }

    fun decryptAES(cryptoHashType: HashType, cryptoKey: ByteArray, cipherText: ByteArray): ByteArray? {
        return try {
            // The key must be derived exactly as in encryptAES with the same hash type, or
            // decryption fails and null is returned.
            com.prilerex.hivecore.Crypto.decrypt(AES128, createHash(cryptoHashType, cryptoKey).substring(0, 16).toByteArray(StandardCharsets.UTF_8), StringUtil.toBase64Decode(cipherText, 4))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun createHash(cryptoHashType: HashType, data: ByteArray): String {
        // Hex-encodes the digest; a null digest from hivecore yields an empty string.
        return com.prilerex.hivecore.Crypto.createHash(cryptoHashType.value, data)?.let { StringUtil.toHexString(it) } ?: ""
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun encryptRSA(data: String, key: String): String {
        val rsaPublicKey = toRsaPublicKey(key)
        // PKCS#1 v1.5 padding limits the input to the key size in bytes minus 11, so a 2048-bit
        // key accepts at most 245 bytes of UTF-8 data.
        val cipher: Cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey)
        return Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun toRsaPublicKey(key: String): PublicKey {
        val encoded: ByteArray = Base64.decode(getOnlyKey(key), Base64.DEFAULT)
        val rsaPublicKeySpec = X509EncodedKeySpec(encoded)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(rsaPublicKeySpec)
    }

    /**
     * Strips the PEM header, footer and newlines so that only the Base64 body remains for
     * toRsaPublicKey to decode.
     */
    fun getOnlyKey(key: String): String {
        return key.replace("-----BEGIN PUBLIC KEY-----".toRegex(), "")
            .replace("-----END PUBLIC KEY-----".toRegex(), "").replace("\n", "").trim()
    }
}
