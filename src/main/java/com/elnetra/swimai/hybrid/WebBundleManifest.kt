/*
 * Parses a JSON update manifest for a web bundle into WebBundleManifest, checks each field, and
 * builds the bytes whose signature WebBundleSignature checks. The manifest URL must be HTTPS, and
 * the bundle must come from the same host and port. parse turns every failure into a failed Result
 * instead of throwing, including JSON and URI errors. signedPayload leaves out the signature field
 * itself.
 */
package com.elnetra.swimai.hybrid

import java.net.URI
import org.json.JSONObject

data class WebBundleManifest(
    val version: String,
    val bundleUrl: String,
    val sha256: String,
    val entry: String,
    val minNativeBridgeVersion: Int,
    val signature: String
) {
    companion object {
        private val versionPattern = Regex("[A-Za-z0-9._-]{1,64}")
        private val sha256Pattern = Regex("[a-f0-9]{64}")

        /**
         * minNativeBridgeVersion defaults to 1 when absent and must lie between 1 and
         * nativeBridgeVersion. With nativeBridgeVersion 3, a manifest asking for 4 or 0 fails.
         */
        fun parse(
            raw: String,
            manifestUrl: String,
            nativeBridgeVersion: Int
        ): Result<WebBundleManifest> = runCatching {
            require(manifestUrl.isNotBlank()) { "H5 update endpoint is not configured" }
            val manifest = URI(manifestUrl)
            require(
                manifest.scheme == "https" &&
                    !manifest.host.isNullOrBlank()
            ) { "H5 manifest must use HTTPS" }

            val json = JSONObject(raw)
            val version = json.getString("version")
            val bundleUrl = json.getString("bundleUrl")
            val sha256 = json.getString("sha256")
            val entry = json.getString("entry")
            val minRequiredBridge = json.optInt("minNativeBridgeVersion", 1)
            val signature = json.getString("signature")
            val bundle = URI(bundleUrl)

            require(version.matches(versionPattern)) { "Invalid H5 bundle version" }
            // A missing port (-1) means the HTTPS default 443.
            require(
                bundle.scheme == "https" &&
                    bundle.host == manifest.host &&
                    (if (bundle.port == -1) 443 else bundle.port) ==
                    (if (manifest.port == -1) 443 else manifest.port)
            ) { "H5 bundle must be served by the manifest origin" }
            // A bundle URL that carries credentials or a #fragment is refused even when its origin
            // matches.
            require(bundle.userInfo == null && bundle.fragment == null) { "Invalid H5 bundle URL" }
            require(sha256.matches(sha256Pattern)) { "Invalid H5 bundle digest" }
            require(entry == "index.html") { "Unsupported H5 entry point" }
            require(minRequiredBridge in 1..nativeBridgeVersion) {
                "H5 bundle requires a newer native bridge"
            }
            require(signature.isNotBlank()) { "H5 bundle signature is missing" }

            WebBundleManifest(
                version = version,
                bundleUrl = bundleUrl,
                sha256 = sha256,
                entry = entry,
                minNativeBridgeVersion = minRequiredBridge,
                signature = signature
            )
        }

        /**
         * Field order and the newline separator are fixed. The signer must produce the same five
         * lines, such as the version, URL, digest, index.html and 2, or verification fails.
         */
        fun signedPayload(manifest: WebBundleManifest): ByteArray = listOf(
            manifest.version,
            manifest.bundleUrl,
            manifest.sha256,
            manifest.entry,
            manifest.minNativeBridgeVersion.toString()
        ).joinToString("\n").toByteArray(Charsets.UTF_8)
    }
}
