/*
 * Decodes QR text from pixels with ZXing. Still ARGB images go through read and camera luminance
 * planes through readCameraFrame, and both funnel into decode. decode tries the source and then
 * its inverted view, with one or two binarizers each, and returns the first text found or null.
 */
package com.syrenex.totp

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Pixel-level QR decoder shared by still images and live camera frames,
 * built on ZXing.
 *
 * [readCameraFrame] works on the camera's luminance plane in place - no
 * colour conversion, no pixel copies - and uses the fast binarizer with a
 * single inverted retry. Stills get the thorough pass: try-harder plus the
 * global histogram binarizer.
 */
object QrReader {

    /**
     * Both paths look only for QR codes and read their bytes as UTF-8.
     */
    private val cameraHints = mapOf<DecodeHintType, Any>(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /**
     * Stills add TRY_HARDER, trading speed for a more thorough search.
     */
    private val imageHints = cameraHints + (DecodeHintType.TRY_HARDER to true)

    /** Single still image. */
    fun read(image: ArgbImage): String? = decode(
        RGBLuminanceSource(image.width, image.height, image.pixels),
        imageHints,
        thorough = true,
    )

    /**
     * One camera frame, as the Y luminance plane plus its row stride and
     * logical dimensions. Returns null when the buffer does not match the
     * claimed geometry.
     */
    fun readCameraFrame(luminance: ByteArray, rowStride: Int, width: Int, height: Int): String? {
        // The last row needs only width bytes, not a full stride: stride 1088, width 1080 and
        // height 1920 need 1088 × 1919 + 1080 bytes.
        if (width <= 0 || height <= 0 || rowStride < width ||
            luminance.size < rowStride * (height - 1) + width
        ) {
            return null
        }
        // The stride is passed as the data width and the full height as the data height, cropped
        // at the origin to the logical size and not mirrored.
        val source = PlanarYUVLuminanceSource(
            luminance, rowStride, height, 0, 0, width, height, false,
        )
        return decode(source, cameraHints, thorough = false)
    }

    private fun decode(source: LuminanceSource, hints: Map<DecodeHintType, Any>, thorough: Boolean): String? {
        val reader = QRCodeReader()
        // Inverted (light-on-dark) codes are tried as well.
        for (view in arrayOf(source, source.invert())) {
            // Stills try the hybrid and then the global histogram binarizer on each view, up to
            // four attempts; camera frames try only the hybrid one, up to two.
            val binarizers = if (thorough) {
                listOf(
                    BinaryBitmap(HybridBinarizer(view)),
                    BinaryBitmap(GlobalHistogramBinarizer(view)),
                )
            } else {
                listOf(BinaryBitmap(HybridBinarizer(view)))
            }
            for (bitmap in binarizers) {
                try {
                    return reader.decode(bitmap, hints).text
                } catch (e: ReaderException) {
                    // Nothing here; try the next variant.
                } catch (e: RuntimeException) {
                    // Treat an internal ZXing failure as "no code found".
                } finally {
                    // The shared reader is reset after every attempt, successful or not, so state
                    // from one try does not carry into the next.
                    reader.reset()
                }
            }
        }
        return null
    }
}
