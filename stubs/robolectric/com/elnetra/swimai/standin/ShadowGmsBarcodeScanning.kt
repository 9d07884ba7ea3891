// Stand-in for the Play services QR scanner (camera + Google Play services), which can't run under
// Robolectric: a shadow of GmsBarcodeScanning whose scanner "reads" the QR text that the watch
// stand-in shows (stubs/watch.js writes it to <tmp>/swimai-watch-qr.txt). With no QR shown, the scan
// fails as a scanner without Play services would. Registered in robolectric.properties for the
// Robolectric runs; main code keeps the real package.
package com.elnetra.swimai.standin

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        val shownQrFile = File(System.getProperty("java.io.tmpdir"), "swimai-watch-qr.txt")

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
            override fun getOptionalFeatures(): Array<Feature> = emptyArray()

            override fun startScan(): Task<Barcode> {
                val text = shownQrFile.takeIf(File::isFile)?.readText()?.trim()
                    ?: return Tasks.forException(IllegalStateException("No QR code in front of the camera"))
                val source = Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                    when (method.name) {
                        "getRawValue", "getDisplayValue" -> text
                        "getFormat" -> Barcode.FORMAT_QR_CODE
                        "getValueType" -> Barcode.TYPE_TEXT
                        else -> null
                    }
                } as BarcodeSource
                return Tasks.forResult(Barcode(source))
            }
        }
    }
}
