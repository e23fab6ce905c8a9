package com.prilerex.hivecore

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hashes, AES and gzip for the request families. Every method gives null on any failure (null
 * input, a bad key, bad cipher text), so the callers fall back to the plain body.
 */
object Crypto {
    enum class CryptoType(val transformation: String) {
        /** The 16-byte key is also the IV. */
        AES128("AES/CBC/PKCS5Padding")
    }

    enum class HashType(val value: String) { MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256") }

    fun md5(data: ByteArray?) = createHash(HashType.MD5.value, data)
    fun sha1(data: ByteArray?) = createHash(HashType.SHA1.value, data)
    fun sha256(data: ByteArray?) = createHash(HashType.SHA256.value, data)

    /**
     * data!! turns a null input into the caught exception, so null in gives null out. An unknown
     * algorithm gives null too.
     */
    fun createHash(algorithm: String, data: ByteArray?): ByteArray? = try {
        MessageDigest.getInstance(algorithm).digest(data!!)
    } catch (e: Exception) {
        null
    }

    fun encrypt(type: CryptoType, key: ByteArray?, data: ByteArray?) = cipher(Cipher.ENCRYPT_MODE, type, key, data)
    fun decrypt(type: CryptoType, key: ByteArray?, data: ByteArray?) = cipher(Cipher.DECRYPT_MODE, type, key, data)

    private fun cipher(mode: Int, type: CryptoType, key: ByteArray?, data: ByteArray?): ByteArray? = try {
        Cipher.getInstance(type.transformation).run {
            // The key is also the IV, which CBC requires to be 16 bytes, so only 16-byte keys
            // work. Any other length lands in the catch and gives null.
            init(mode, SecretKeySpec(key!!, "AES"), IvParameterSpec(key))
            doFinal(data!!)
        }
    } catch (e: Exception) {
        // Unlike the hash and gzip failures, cipher failures are logged as core warnings.
        Logger.coreLog("crypto failed: $e", Logger.LogType.Warning)
        null
    }

    fun gzip(data: String): ByteArray? = try {
        // The gzip stream is closed inside use so its trailer is written before the buffer is
        // read. The text is encoded as UTF-8.
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(data.toByteArray()) } }.toByteArray()
    } catch (e: Exception) {
        null
    }

    /** RSA (PKCS#1) with a PEM or bare Base64 public key; throws on a bad key. */
    fun encryptRSA(data: String, publicKey: String): String = com.galvivo.base.Crypto.encryptRSA(data, publicKey)
}
