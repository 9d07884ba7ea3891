/*
 * Tests the web-bundle update path end to end. A Node host process serves manifest.json and bundle
 * zips from a temp folder over HTTPS. publish writes a zipped page and a manifest signed with this
 * test's EC key, and update runs WebBundleUpdater against that manifest with the matching public
 * key. Each test then opens an AppScreen, checks which URL its WebView loaded, and drives the
 * bridge's ready and failure reports. The companion starts the host and installs trust once,
 * before any instance exists; because the folder is shared, each publish overwrites manifest.json.
 */
package com.elnetra.swimai

import com.elnetra.swimai.hybrid.WebBundleManifest
import com.elnetra.swimai.hybrid.WebBundleStore
import com.elnetra.swimai.hybrid.WebBundleUpdater
import com.elnetra.swimai.hybrid.WebUpdateResult
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Web page updates against the HTTPS update host of stubs/, signed with this test's own key. */
@RunWith(RobolectricTestRunner::class)
class WebUpdateTest {
    companion object {
        private val folder: File = Files.createTempDirectory("web-update").toFile()
        private val origin = "https://127.0.0.1:" + URI(BuildConfig.SWIM_WEB_UPDATE_MANIFEST_URL).port.takeIf { it > 0 }.let { it ?: 18443 }

        init {
            // The host gets the served folder and the port, which is the text after the last colon
            // of origin, e.g. "18443"; node must be on the PATH.
            val host = ProcessBuilder("node", File(Stubs.dir, "web-update-host.js").path, folder.path, origin.substringAfterLast(':'))
                .redirectErrorStream(true).start()
            // No test stops the host, so it is killed only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { host.destroy() })
            // Blocks until the host's first output line; with stderr merged, a startup error
            // becomes that line. A null line (the stream ended) or a line without "serving" fails
            // class initialization.
            check(host.inputStream.bufferedReader().readLine()?.contains("serving") == true) { "The update host did not start" }
            // Trust the host's self-signed certificate, as a device would trust the real host's.
            val certificate = File(System.getProperty("java.io.tmpdir"), "swimai-web-update-cert.pem").inputStream()
                .use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                // load(null) creates an empty key store, so the trust manager accepts only chains
                // that end at the host's certificate.
                init(KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("host", certificate) })
            }
            // Sets the process-wide default socket factory, which every HttpsURLConnection created
            // afterwards uses.
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        }
    }

    /**
     * JUnit makes a new instance for each test, so every test signs with its own freshly generated
     * key pair.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val bundled = "https://appassets.androidplatform.net/assets/swim/index.html"
    private fun updated(version: String) = "https://appassets.androidplatform.net/h5/index.html?bundleVersion=$version"

    /**
     * digest replaces the zip's real hash and signer replaces the trusted key, so a test can
     * publish a manifest that must be refused.
     */
    private fun publish(version: String, digest: String? = null, signer: PrivateKey = keys.private) {
        val zip = File(folder, "bundle-$version.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("index.html")); it.write("<p>$version</p>".toByteArray()) }
        // Lowercase hex of the zip's SHA-256 is 64 characters; the Formatter treats a negative
        // byte as unsigned, so -1 gives "ff".
        val sha256 = digest ?: MessageDigest.getInstance("SHA-256").digest(zip.readBytes()).joinToString("") { "%02x".format(it) }
        val manifest = WebBundleManifest(version, "$origin/bundle-$version.zip", sha256, "index.html", 1, "-")
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(signer); update(WebBundleManifest.signedPayload(manifest)) }.sign()
        File(folder, "manifest.json").writeText(JSONObject().put("version", version).put("bundleUrl", manifest.bundleUrl)
            .put("sha256", sha256).put("entry", "index.html").put("minNativeBridgeVersion", 1)
            .put("signature", Base64.getEncoder().encodeToString(signature)).toString())
    }

    private fun update() = runBlocking {
        // The public key is passed as Base64 of its X.509 encoding, which is what
        // PublicKey.encoded returns for EC keys.
        WebBundleUpdater(app, "$origin/manifest.json", Base64.getEncoder().encodeToString(keys.public.encoded)).updateIfAvailable()
    }

    private val AppScreen.loadedUrl get() = shadowOf(webView).lastLoadedUrl

    @Test
    fun aSignedUpdateInstallsTheAppOpensItAndTheReadyPageConfirmsIt() {
        publish("7")
        assertEquals(WebUpdateResult.Updated("7"), update())
        // The manifest still names version 7, which is now installed.
        assertEquals(WebUpdateResult.AlreadyCurrent, update())
        val screen = AppScreen()
        assertEquals(updated("7"), screen.loadedUrl)
        screen.bridge.ready(updated("7"), 3)
        idle()
        // The file is gone once the page reports ready with the updated URL.
        assertFalse(File(app.filesDir, "swim-web/pending.txt").exists())
    }

    @Test
    fun aFailureReportRollsBackToThePreviousVersionAndTheFailedVersionIsRefused() {
        publish("7")
        update()
        // Confirming 7 makes it the version that the later failure of 8 rolls back to.
        WebBundleStore.from(app).confirmReady("7")
        publish("8")
        assertEquals(WebUpdateResult.Updated("8"), update())
        val screen = AppScreen()
        assertEquals(updated("8"), screen.loadedUrl)
        screen.bridge.reportFailure(updated("8"))
        idle()
        assertEquals(updated("7"), screen.loadedUrl)
        // manifest.json still offers 8, and the updater now refuses that version.
        assertEquals(WebUpdateResult.Failed("H5 version previously failed startup"), update())
    }

    @Test
    fun withoutReadyInTenSecondsTheBundledPageReturns() {
        publish("9")
        update()
        val screen = AppScreen()
        assertEquals(updated("9"), screen.loadedUrl)
        // The boot watch waits ten seconds of real time.
        screen.waitFor("the bundled page") { screen.loadedUrl == bundled }
        assertFalse(WebBundleStore.from(app).hasActiveBundle())
    }

    @Test
    fun aBadSignatureOrDigestInstallsNothing() {
        // A fresh key the updater was never given signs the manifest, so the signature check
        // fails.
        publish("10", signer = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private)
        assertEquals(WebUpdateResult.Failed("Invalid H5 bundle signature"), update())
        // The signature is valid, but this digest does not match the zip's hash.
        publish("11", digest = "0".repeat(64))
        assertEquals(WebUpdateResult.Failed("H5 bundle digest mismatch"), update())
        // Neither refused attempt leaves an installed bundle.
        assertFalse(WebBundleStore.from(app).hasActiveBundle())
    }
}
