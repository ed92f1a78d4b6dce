/*
 * Copies a WebRTC camera frame into a downscaled I420 buffer when constructed, then bitmap turns
 * it into an ARGB Bitmap using caller-owned Scratch arrays reused across frames. close releases
 * the buffer once, and any later bitmap call fails with FRAME_RELEASED.
 */
package expo.modules.facecamera

import android.graphics.Bitmap
import org.webrtc.VideoFrame
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

internal class AnalysisFrame(frame: VideoFrame) : AutoCloseable {
  val rotation: Int = frame.rotation
  val timestampNs: Long = frame.timestampNs
  private val i420: VideoFrame.I420Buffer = copyFromCamera(frame)
  private val released = AtomicBoolean(false)

  /**
   * Reusable buffers that grow only when a frame needs more room; clear drops them so their memory
   * can be reclaimed.
   */
  class Scratch {
    var y = ByteArray(0)
    var u = ByteArray(0)
    var v = ByteArray(0)
    var pixels = IntArray(0)

    fun clear() {
      y = ByteArray(0)
      u = ByteArray(0)
      v = ByteArray(0)
      pixels = IntArray(0)
    }
  }

  fun bitmap(scratch: Scratch): Bitmap {
    if (released.get()) error("FRAME_RELEASED")
    val width = i420.width
    val height = i420.height
    scratch.y = copyPlane(i420.dataY, i420.strideY, width, height, scratch.y)
    val y = scratch.y
    val uvWidth = (width + 1) / 2
    val uvHeight = (height + 1) / 2
    scratch.u = copyPlane(i420.dataU, i420.strideU, uvWidth, uvHeight, scratch.u)
    scratch.v = copyPlane(i420.dataV, i420.strideV, uvWidth, uvHeight, scratch.v)
    val u = scratch.u
    val v = scratch.v
    val pixels =
      if (scratch.pixels.size >= width * height) {
        scratch.pixels
      } else {
        IntArray(width * height).also { scratch.pixels = it }
      }
    // Each chroma sample colours a 2x2 block of luma pixels, and the px1/py1 checks skip the
    // missing column or row when the width or height is odd. The planes are indexed by stride
    // because the copies keep the source row padding.
    for (py in 0 until uvHeight) {
      val py0 = py * 2
      val py1 = py0 + 1
      for (px in 0 until uvWidth) {
        val px0 = px * 2
        val px1 = px0 + 1
        val cb = (u[py * i420.strideU + px].toInt() and 0xff) - 128
        val cr = (v[py * i420.strideV + px].toInt() and 0xff) - 128
        // Fixed-point colour terms scaled by 256, with 128 added so the later shift rounds.
        val red = 409 * cr + 128
        val green = -100 * cb - 208 * cr + 128
        val blue = 516 * cb + 128
        pixels[py0 * width + px0] = argb(y[py0 * i420.strideY + px0], red, green, blue)
        if (px1 < width) pixels[py0 * width + px1] = argb(y[py0 * i420.strideY + px1], red, green, blue)
        if (py1 < height) {
          pixels[py1 * width + px0] = argb(y[py1 * i420.strideY + px0], red, green, blue)
          if (px1 < width) pixels[py1 * width + px1] = argb(y[py1 * i420.strideY + px1], red, green, blue)
        }
      }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
  }

  private fun copyFromCamera(frame: VideoFrame): VideoFrame.I420Buffer {
    val source = frame.buffer
    // Caps the width at 320 and keeps the aspect ratio, so 1280x720 becomes 320x180; max keeps the
    // height at least 1.
    val targetWidth = minOf(320, source.width)
    val targetHeight = max(1, source.height * targetWidth / source.width)
    val scaled = source.cropAndScale(0, 0, source.width, source.height, targetWidth, targetHeight)
    try {
      return scaled.toI420() ?: error("FRAME_UNAVAILABLE")
    } finally {
      scaled.release()
    }
  }

  private fun copyPlane(
    buffer: ByteBuffer,
    stride: Int,
    width: Int,
    height: Int,
    previous: ByteArray,
  ): ByteArray {
    // The last row needs only width bytes, not a full stride, so stride 192, width 160 and height
    // 90 give 192*89+160 bytes.
    val required = stride * (height - 1) + width
    val target = if (previous.size >= required) previous else ByteArray(required)
    // Reading from a duplicate with its position and limit cleared starts at the beginning without
    // moving the original buffer's position.
    val source = buffer.duplicate().apply { clear() }
    source.get(target, 0, required)
    return target
  }

  private fun argb(y: Byte, red: Int, green: Int, blue: Int): Int {
    val value = ((y.toInt() and 0xff) - 16) * 298
    val r = ((value + red) shr 8).coerceIn(0, 255)
    val g = ((value + green) shr 8).coerceIn(0, 255)
    val b = ((value + blue) shr 8).coerceIn(0, 255)
    return (0xff shl 24) or (r shl 16) or (g shl 8) or b
  }

  override fun close() {
    if (released.compareAndSet(false, true)) i420.release()
  }
}
