/*
 * Decrypts incoming push payloads and builds the key material a device sends to a server. It
 * combines an RSA pair kept under one alias in the Android keystore with a random AES key.
 * loadKeyPair is the only way to reach the device pair and creates it on first use, so decryptPush
 * and getDeviceSecuredKeys both work on a fresh install. Incoming data is handled by
 * RSA-decrypting the wrapped AES key and then AES-decrypting the body. Outgoing keys go the other
 * way: the device public key is wrapped with AES, and the AES key is wrapped with the server's RSA
 * key. Every crypto helper logs and returns null instead of throwing.
 */
package com.oblazo.android.commons.utils

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.X509EncodedKeySpec
import java.util.ArrayList
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class SecretDataUtils {
    /**
     * Holds the AES key from the latest getDeviceSecuredKeys call, and each call replaces it.
     * decryptPush never reads it; it takes its AES key from securedKey instead.
     */
    private var aesKey: ByteArray? = null
    private val keystoreProvider = "AndroidKeyStore"
    private val keyAlias = "KEYALIAS"
    private val rsaAlgorithm = "RSA"
    private val rsaTransformation = "RSA/ECB/OAEPPadding"
    private val aesAlgorithm = "AES"
    /**
     * The same transformation serves both directions, so any change here must match whichever side
     * decrypts.
     */
    private val aesTransformation = "AES/ECB/PKCS7Padding"
    private val hexChars = "0123456789ABCDEF"


    /**
     * securedKey and securedData are both Base64 text. The first is RSA-unwrapped with the device
     * private key into raw AES key bytes, which then decrypt the second. If either step gives
     * null, the rest is skipped. The plaintext bytes are read as UTF-8 by Kotlin's String
     * constructor.
     */
    fun decryptPush(securedKey: String, securedData: String): String? {
        try {
            val adminKeysPair = loadKeyPair()
            //Get the AES key in plain text
            decryptRsa(adminKeysPair?.private, securedKey)?.run {
                //Decrypt the data with the recuperated decrypted key
                decryptAes(this, Base64.decode(securedData, Base64.DEFAULT))
            }?.run {
                // This return exits decryptPush itself, so the final return null is reached only
                // when a step produced null.
                return String(this)
            }
        } catch (e: Exception) {
            Log.e(TAG, "decryptPush  Exception:  ${e.localizedMessage}")
            e.printStackTrace()
            return null
        }

        return null
    }

    /**
     * A null key makes cipher.init throw. The catch handles it, so callers get null rather than an
     * exception.
     */
    private fun decryptRsa(key: PrivateKey?, message: String): ByteArray? {
        try {
            val cipher = Cipher.getInstance(rsaTransformation)
            cipher.init(Cipher.DECRYPT_MODE, key)
            return cipher.doFinal(Base64.decode(message, Base64.DEFAULT))
        } catch (e: Exception) {
            Log.e(TAG, "decryptPushRSA: ${e.localizedMessage}")
            e.printStackTrace()
        }
        return null
    }

    private fun decryptAes(key: ByteArray?, data: ByteArray): ByteArray? {
        try {
            // SecretKeySpec throws on a null or empty key. That lands in the catch and yields
            // null.
            val generatedKey: Key = SecretKeySpec(key, aesAlgorithm)
            val c = Cipher.getInstance(aesTransformation)
            c.init(Cipher.DECRYPT_MODE, generatedKey)
            return c.doFinal(data)
        } catch (e: Exception) {
            Log.e(TAG, "decryptAES: ${e.localizedMessage}")
            e.printStackTrace()
        }
        return null
    }

    private fun encryptAes(key: ByteArray?, data: ByteArray?): ByteArray? {
        try {
            // Uses the same algorithm and transformation as decryptAes, so data encrypted here
            // decrypts there with the same key.
            val generatedKey: Key = SecretKeySpec(key, aesAlgorithm)
            val c = Cipher.getInstance(aesTransformation)
            c.init(Cipher.ENCRYPT_MODE, generatedKey)
            return c.doFinal(data)
        } catch (e: Exception) {
            Log.e(TAG, "encryptAES: ${e.localizedMessage}")
            e.printStackTrace()
        }
        return null
    }

    private fun encryptRsa(publicKeyBytes: ByteArray?, data: ByteArray): ByteArray? {
        try {
            // publicKeyBytes must be a DER X.509 SubjectPublicKeyInfo, which is what the Base64
            // body of a PEM public key holds.
            val publicKeySpec = X509EncodedKeySpec(publicKeyBytes)
            val kf = KeyFactory.getInstance(rsaAlgorithm)
            val publicKey: PublicKey = kf.generatePublic(publicKeySpec)
            val c = Cipher.getInstance(rsaTransformation)
            c.init(Cipher.ENCRYPT_MODE, publicKey)
            return c.doFinal(data)
        } catch (e: Exception) {
            Log.e(TAG, "encryptRSA: ${e.localizedMessage}")
            e.printStackTrace()
        }
        return null
    }

    /**
     * Builds the device secured keys.
     * first: the device public key encrypted with a new AES key
     * second: that AES key encrypted with the server public key
     * @param context
     * @param publicKeyServerString server public key, with or without PEM header and footer
     * @return the Base64 encoded results
     */
    fun getDeviceSecuredKeys(
        context: Context,
        publicKeyServerString: String
    ): ArrayList<String>? {
        var encryptedKey: ByteArray? = null
        // Entries are added only on success. A size of 2 means both parts were built, with the
        // encrypted device key at index 0. Failures return fewer entries, and the list itself is
        // never null.
        val list = ArrayList<String>()

        try {
            // Only the header and footer markers are removed. Any line breaks inside the PEM body
            // remain in the string passed to Base64.decode.
            val publicKeyServer = if (publicKeyServerString.contains("-----BEGIN PUBLIC KEY-----") || publicKeyServerString.contains("-----END PUBLIC KEY-----")) {
                publicKeyServerString.replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
            } else {
                publicKeyServerString
            }

            // This may generate and store the device pair if the alias has none yet.
            val deviceKeys = loadKeyPair()
            val devicePublicKey = deviceKeys?.public
            val devicePrivateKey = deviceKeys?.private
            //generate the AES key used to encrypt the device public key
            aesKey = Base64.decode(randomHexString(32), Base64.DEFAULT)

            aesKey?.let { key ->
                //encrypt the device public key with the AES key
                encryptedKey = devicePublicKey?.encoded?.let { encoded -> encryptAes(key, encoded) }
                encryptedKey?.let {
                    // Base64.DEFAULT output contains line breaks, so the returned strings carry
                    // newlines.
                    list.add(Base64.encodeToString(it, Base64.DEFAULT))
                }
                val publicServerKeyBytes: ByteArray = Base64.decode(publicKeyServer, Base64.DEFAULT)
                // The server receives the raw AES key bytes, not the hex text, after RSA
                // encryption.
                val encryptedAesKeyData: ByteArray? = encryptRsa(publicServerKeyBytes, key)
                encryptedAesKeyData?.let {
                    list.add(Base64.encodeToString(it, Base64.DEFAULT))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "exception getDeviceSecuredKeys: ${e.localizedMessage}")
            e.printStackTrace()
        }
        return list
    }

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun generateKeys(): KeyPair? {
        val end = Calendar.getInstance()
        end.add(Calendar.YEAR, 1)
        val keyPairGenerator: KeyPairGenerator
        // On API 23 and later, the pair is created inside the Android keystore under keyAlias. It
        // is limited to ECB with OAEP padding and SHA-256 or SHA-1 digests, and it stays there for
        // later loadKeyPair calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, keystoreProvider)
            keyPairGenerator.initialize(
                KeyGenParameterSpec
                    .Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setKeySize(2048)
                    .build()
            )
        } else {
            // Below API 23, the pair exists only in memory and is not stored under keyAlias. On
            // those versions, each loadKeyPair call therefore returns a different pair.
            keyPairGenerator = KeyPairGenerator.getInstance(rsaAlgorithm)
            keyPairGenerator.initialize(2048, SecureRandom())
        }
        return keyPairGenerator.genKeyPair()
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    private fun loadKeyPair(): KeyPair? {
        val keyStore = KeyStore.getInstance(keystoreProvider)
        // The Android keystore must be loaded, with null parameters, before any lookup.
        keyStore.load(null, null)

        // getKey returns null when the alias is absent, which sends control to generateKeys.
        val privateKey = keyStore.getKey(keyAlias, null)

        if (privateKey is PrivateKey) {
            // The public half comes from the certificate the keystore holds alongside the private
            // key.
            val certificate = keyStore.getCertificate(keyAlias)
            val publicKey = certificate.publicKey

            return KeyPair(publicKey, privateKey)
        } else {
            return generateKeys()
        }
    }

    private fun randomHexString(numchars: Int): String {
        val r = SecureRandom()
        val sb = StringBuilder(numchars)
        // SecureRandom picks each character uniformly from the 16 symbols of hexChars.
        for (i in 0 until numchars) {
            sb.append(hexChars[r.nextInt(hexChars.length)])
        }

        return sb.toString()
    }

    companion object {
        /**
         * Prefix for every Log.e call in this class.
         */
        private const val TAG = "[IND]SecretDataUtils"
    }

}
