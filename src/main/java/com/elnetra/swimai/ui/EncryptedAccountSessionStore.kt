/*
 * Keeps one account session in private shared preferences, encrypted with AES-GCM under a key held
 * in the Android keystore. save serializes the session with AccountSessionCodec, encrypts it and
 * stores the Base64 ciphertext and IV side by side; load reverses these steps. key() creates the
 * keystore key on first use and reuses it afterwards, so every instance shares the same key.
 */
package com.elnetra.swimai.ui

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.elnetra.swimai.network.AccountSession
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

class EncryptedAccountSessionStore(
  context: Context,
) : AccountSessionStoring {
  private val preferences = context.applicationContext.getSharedPreferences(
    PREFERENCES_NAME,
    Context.MODE_PRIVATE,
  )

  /**
   * A missing payload or IV returns null straight from load without clearing anything. Any failure
   * while decrypting or decoding, such as a tag mismatch, wipes both entries and yields null.
   */
  override fun load(): AccountSession? = runCatching {
    val payload = preferences.getString(PAYLOAD_KEY, null) ?: return null
    val iv = preferences.getString(IV_KEY, null) ?: return null
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP)))
    AccountSessionCodec.decode(cipher.doFinal(Base64.decode(payload, Base64.NO_WRAP)))
  }.getOrElse {
    clear()
    null
  }

  override fun save(session: AccountSession) {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // No IV is passed in: the key requires randomized encryption, so the cipher picks a fresh IV.
    // That IV must be stored for decryption to work.
    cipher.init(Cipher.ENCRYPT_MODE, key())
    val ciphertext = cipher.doFinal(AccountSessionCodec.encode(session))
    preferences.edit()
      .putString(PAYLOAD_KEY, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
      .putString(IV_KEY, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
      .apply()
  }

  override fun clear() {
    preferences.edit().remove(PAYLOAD_KEY).remove(IV_KEY).apply()
  }

  private fun key(): SecretKey {
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    generator.init(
      KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build(),
    )
    return generator.generateKey()
  }

  private companion object {
    const val PREFERENCES_NAME = "encrypted-account-session"
    const val PAYLOAD_KEY = "payload"
    const val IV_KEY = "iv"
    const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * Changing the alias makes key() generate a new key, so stored sessions fail to decrypt and
     * are cleared on the next load.
     */
    const val KEY_ALIAS = "swim-ai-account-session-v1"
    const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val TAG_LENGTH_BITS = 128
  }
}
