/*
 * Verifies the manifest's Base64 ECDSA signature over signedPayload using a Base64 X.509 EC public
 * key. It returns nothing on success and throws IllegalArgumentException when the key is blank,
 * the Base64 is malformed or the check fails.
 */
package com.elnetra.swimai.hybrid

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object WebBundleSignature {
    fun verify(manifest: WebBundleManifest, publicKeyBase64: String) {
        require(publicKeyBase64.isNotBlank()) { "H5 update signing key is not configured" }
        val publicKey = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))
        )
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey)
        verifier.update(WebBundleManifest.signedPayload(manifest))
        require(verifier.verify(Base64.getDecoder().decode(manifest.signature))) {
            "Invalid H5 bundle signature"
        }
    }
}
