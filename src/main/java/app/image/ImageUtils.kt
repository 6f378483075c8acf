package app.image

import android.graphics.ImageFormat
import android.media.Image
import java.io.IOException
import java.io.InputStream

object ImageUtils {

    /**
     * Copies a YUV_420_888 [image] into an NV21 buffer: the full luminance plane, then the
     * chrominance interleaved as V, U at half resolution. Row and pixel strides of the planes are
     * honoured, so padded rows and semi-planar layouts convert alike.
     */
    @JvmStatic
    fun imageToNv21(image: Image): ByteArray {
        require(image.format == ImageFormat.YUV_420_888) { "Unsupported image format ${image.format}" }
        val width = image.width
        val height = image.height
        val nv21 = ByteArray(width * height * 3 / 2)
        val planes = image.planes

        val yPlane = planes[0]
        val yBuffer = yPlane.buffer
        var out = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                nv21[out++] = yBuffer.get(row * yPlane.rowStride + col * yPlane.pixelStride)
            }
        }

        val uPlane = planes[1]
        val vPlane = planes[2]
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                nv21[out++] = vBuffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                nv21[out++] = uBuffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }
        return nv21
    }

    /** Reads the whole [stream] as UTF-8 text and closes it. */
    @JvmStatic
    @Throws(IOException::class)
    fun readStream(stream: InputStream): String = stream.use { it.readBytes().toString(Charsets.UTF_8) }
}
