/*
 * Checks a remote manifest for a new web bundle, verifies it, downloads the zip archive and hands
 * it to WebBundleStore to install, reporting the outcome as a WebUpdateResult. The manifest is
 * parsed against the native bridge version and its signature checked before the store is consulted
 * or the archive fetched. The archive is hashed while it streams to a temporary cache file, and it
 * is installed only when that digest matches the manifest's sha256. Every connection comes from
 * openConnection and is disconnected by useConnection once read.
 */
package com.elnetra.swimai.hybrid

import android.content.Context
import com.elnetra.swimai.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class WebBundleUpdater(
    private val context: Context,
    private val manifestUrl: String = "https://web-updates.example/swim-web/manifest.json",
    private val publicKeyBase64: String = BuildConfig.SWIM_WEB_UPDATE_PUBLIC_KEY,
    private val nativeBridgeVersion: Int = NATIVE_BRIDGE_VERSION,
) {
    suspend fun updateIfAvailable(): WebUpdateResult = withContext(Dispatchers.IO) {
        // A blank URL or key turns updates off without any network access.
        if (manifestUrl.isBlank() || publicKeyBase64.isBlank()) return@withContext WebUpdateResult.Disabled
        // Any exception thrown in this block, such as a failed require, becomes Failed with its
        // message.
        runCatching {
            val manifest = WebBundleManifest.parse(
                downloadText(manifestUrl),
                manifestUrl,
                nativeBridgeVersion,
            ).getOrThrow()
            WebBundleSignature.verify(manifest, publicKeyBase64)
            val store = WebBundleStore.from(context)
            // The rejected-version check runs before the active-version check, so a rejected
            // version reports Failed even when it is also active.
            if (store.isRejected(manifest.version)) return@withContext WebUpdateResult.Failed("H5 version previously failed startup")
            if (store.activeVersion() == manifest.version) return@withContext WebUpdateResult.AlreadyCurrent
            // The finally block deletes this file whether install succeeds or throws.
            val archive = File.createTempFile("swim-web-", ".zip", context.cacheDir)
            try {
                val actualDigest = downloadArchive(manifest.bundleUrl, archive)
                val expectedDigest = manifest.sha256.hexToBytes()
                // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
                // differing byte.
                require(MessageDigest.isEqual(actualDigest, expectedDigest)) { "H5 bundle digest mismatch" }
                store.install(archive, manifest)
                WebUpdateResult.Updated(manifest.version)
            } finally {
                archive.delete()
            }
        }.getOrElse { error -> WebUpdateResult.Failed(error.message ?: "H5 update failed") }
    }

    private fun downloadText(url: String): String {
        val connection = openConnection(url)
        return connection.useConnection { active ->
            require(active.contentLengthLong <= MAX_MANIFEST_BYTES || active.contentLengthLong == -1L) { "H5 update manifest is too large" }
            active.inputStream.bufferedReader().use { it.readText() }.also { text ->
                require(text.toByteArray().size <= MAX_MANIFEST_BYTES) { "H5 update manifest is too large" }
            }
        }
    }

    private fun downloadArchive(url: String, target: File): ByteArray {
        val connection = openConnection(url)
        return connection.useConnection { active ->
            require(active.contentLengthLong in 1..MAX_ARCHIVE_BYTES) { "H5 update archive has an invalid size" }
            val digest = MessageDigest.getInstance("SHA-256")
            active.inputStream.buffered().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer); if (read < 0) break; total += read
                        // The check comes before the write. With 5,240,000 bytes written, an
                        // 8,192-byte read gives 5,248,192, which throws before those bytes reach
                        // the file.
                        require(total <= MAX_ARCHIVE_BYTES) { "H5 update archive is too large" }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            digest.digest()
        }
    }

    private fun openConnection(url: String): HttpURLConnection {
        // The scheme is checked before any socket is opened.
        require(URL(url).protocol == "https") { "H5 update endpoint must use HTTPS" }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json, application/zip")
        // A connection that fails here is released, since the caller never gets it to disconnect.
        runCatching { require(connection.responseCode in 200..299) { "H5 update server returned ${connection.responseCode}" } }
            .onFailure { connection.disconnect() }.getOrThrow()
        return connection
    }

    /**
     * disconnect runs whether the block returns or throws.
     */
    private inline fun <T> HttpURLConnection.useConnection(block: (HttpURLConnection) -> T): T =
        try { block(this) } finally { disconnect() }

    // Parses a hex string two characters at a time into raw bytes.
    private fun String.hexToBytes(): ByteArray =
        chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    companion object {
        // This is 65,536 bytes, compared with the UTF-8 encoded size of the text.
        private const val MAX_MANIFEST_BYTES = 64 * 1024
        private const val MAX_ARCHIVE_BYTES = 5L * 1024 * 1024
        private const val BUFFER_SIZE = 8 * 1024
        const val NATIVE_BRIDGE_VERSION = 3
    }
}
