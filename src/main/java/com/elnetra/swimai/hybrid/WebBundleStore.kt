/*
 * Keeps one installed web bundle in root/current and the bundle it replaced in root/previous, and
 * uses marker files to roll back a bundle that fails its first start. install unpacks an archive
 * into a staging directory, swaps it into current and writes pending.txt. beginBoot then writes
 * booting.txt, and confirmReady clears both markers once that version reports ready. If
 * booting.txt survives to the next recoverInterruptedBoot, rollback adds the active version to
 * rejected.txt, restores previous and clears the markers. Later installs then refuse that version.
 */
package com.elnetra.swimai.hybrid

import android.content.Context
import java.io.File
import java.util.zip.ZipInputStream

class WebBundleStore(private val root: File) {
    private val currentDirectory = File(root, "current")
    private val versionFile = File(currentDirectory, "version.txt")
    private val pendingFile = File(root, "pending.txt")
    private val bootFile = File(root, "booting.txt")
    private val rejectedFile = File(root, "rejected.txt")

    fun hasActiveBundle(): Boolean = File(currentDirectory, "index.html").isFile

    /**
     * Returns null when version.txt is missing or holds only whitespace. Otherwise it returns the
     * trimmed text.
     */
    fun activeVersion(): String? = versionFile.takeIf(File::isFile)?.readText()?.trim()
        ?.takeIf(String::isNotBlank)

    fun isRejected(version: String): Boolean = rejectedFile.takeIf(File::isFile)
        ?.readLines()
        ?.contains(version) == true

    @Synchronized
    fun recoverInterruptedBoot() {
        if (bootFile.isFile) rollback()
    }

    @Synchronized
    fun beginBoot() {
        // Only a pending install gets a boot marker. Without pending.txt a crash during boot
        // triggers no rollback.
        if (pendingFile.isFile) bootFile.writeText(activeVersion().orEmpty())
    }

    @Synchronized
    fun confirmReady(version: String) {
        // A ready signal for a version other than the active one leaves both markers in place.
        if (activeVersion() != version) return
        bootFile.delete()
        pendingFile.delete()
    }

    @Synchronized
    fun rollback() {
        // Records the failing version before deleting it. With no previous directory, current is
        // just removed and no bundle stays active.
        activeVersion()?.let {
            root.mkdirs()
            rejectedFile.appendText("$it\n")
        }
        currentDirectory.deleteRecursively()
        File(root, "previous").takeIf(File::exists)?.let { previous ->
            require(previous.renameTo(currentDirectory)) { "Could not restore H5 bundle" }
        }
        pendingFile.delete()
        bootFile.delete()
    }

    @Synchronized
    fun install(archive: File, manifest: WebBundleManifest) {
        require(!isRejected(manifest.version)) { "H5 version previously failed startup" }
        // A new install is refused until the pending one is confirmed or rolled back.
        require(!pendingFile.exists()) { "H5 candidate is awaiting startup verification" }
        require(archive.isFile) { "H5 update archive is missing" }

        root.mkdirs()
        val staging = File(root, "staging-${manifest.version}")
        // A leftover staging directory for the same version, such as one from an interrupted
        // attempt, is cleared first.
        if (staging.exists()) staging.deleteRecursively()
        staging.mkdirs()
        try {
            unzipSafely(archive, staging)
            require(File(staging, manifest.entry).isFile) { "H5 entry point is missing" }
            File(staging, "version.txt").writeText(manifest.version)
            replaceCurrent(staging)
            pendingFile.writeText(manifest.version)
        } catch (failure: Throwable) {
            // Staging is removed on any failure. If the swap in replaceCurrent already succeeded,
            // current keeps the new bundle.
            staging.deleteRecursively()
            throw failure
        }
    }

    private fun replaceCurrent(staging: File) {
        val previous = File(root, "previous")
        if (previous.exists()) previous.deleteRecursively()
        val hadCurrent = currentDirectory.exists()
        if (hadCurrent) {
            require(currentDirectory.renameTo(previous)) {
                "Could not preserve existing H5 bundle"
            }
        }
        try {
            require(staging.renameTo(currentDirectory)) { "Could not activate H5 bundle" }
        } catch (failure: Throwable) {
            // If activating staging fails after the old bundle was moved aside, the old bundle is
            // moved back from previous.
            if (!currentDirectory.exists() && hadCurrent) previous.renameTo(currentDirectory)
            throw failure
        }
    }

    private fun unzipSafely(archive: File, destination: File) {
        ZipInputStream(archive.inputStream().buffered()).use { input ->
            var entries = 0
            var writtenBytes = 0L
            while (true) {
                val next = input.nextEntry ?: break
                entries++
                require(entries <= MAX_FILE_COUNT) { "H5 bundle has too many files" }

                // Reject entries that would resolve outside the destination directory.
                val output = File(destination, next.name)
                // The separator suffix stops a sibling such as staging-1x from passing a prefix
                // test against staging-1.
                require(output.canonicalPath.startsWith(destination.canonicalPath + File.separator)) {
                    "Unsafe H5 bundle path"
                }
                if (next.isDirectory) {
                    output.mkdirs()
                } else {
                    output.parentFile?.mkdirs()
                    output.outputStream().use { file ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // The count is summed over all entries, so the limit caps the whole
                            // unpacked archive, not each file.
                            writtenBytes += count
                            require(writtenBytes <= MAX_UNZIPPED_BYTES) {
                                "H5 bundle is too large"
                            }
                            file.write(buffer, 0, count)
                        }
                    }
                }
                input.closeEntry()
            }
        }
    }

    companion object {
        private const val MAX_FILE_COUNT = 200
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes of unpacked data.
         */
        private const val MAX_UNZIPPED_BYTES = 10L * 1024L * 1024L
        private const val BUFFER_SIZE = 8192

        fun from(context: Context): WebBundleStore =
            WebBundleStore(File(context.filesDir, "swim-web"))
    }
}
