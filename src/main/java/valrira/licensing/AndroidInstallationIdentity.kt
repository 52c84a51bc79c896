/*
 * Derives an installation identifier as the lowercase hex SHA-256 of an AndroidKeyStore EC P-256
 * public key, generating that key on first call and reusing it.
 */
package valrira.licensing

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec

/** Installation identity: SHA-256 of the public key of an EC key kept in AndroidKeyStore. */
class AndroidInstallationIdentity {
    companion object {
        private const val ALIAS = "valrira_civic_installation_v1"
    }

    fun sha256(): String {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is generated only when the alias is absent, so later calls hash the same key.
        if (!store.containsAlias(ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generator.initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build())
            generator.generateKeyPair()
        }
        // A missing certificate or encoded key throws instead of returning a hash.
        val publicKey = store.getCertificate(ALIAS)?.publicKey?.encoded
            ?: throw IllegalStateException("INSTALLATION_KEY_UNAVAILABLE")
        // Masking with 0xff keeps negative bytes as two hex digits, so byte -1 becomes "ff" and
        // the result has 64 characters.
        return MessageDigest.getInstance("SHA-256").digest(publicKey).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
