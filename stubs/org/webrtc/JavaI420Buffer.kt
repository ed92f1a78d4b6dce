// Stand-in for libwebrtc's JavaI420Buffer: an I420 buffer on the Java heap, reference counted, whose
// crop and scale (nearest sample of each plane) is done in Java instead of libyuv.
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class JavaI420Buffer private constructor(override val width: Int, override val height: Int) : VideoFrame.I420Buffer {
  override val strideY = width
  override val strideU = (width + 1) / 2
  override val strideV = strideU
  /**
   * Planes live on the Java heap, unlike libwebrtc, whose allocate uses native direct buffers.
   */
  override val dataY: ByteBuffer = ByteBuffer.allocate(strideY * height)
  override val dataU: ByteBuffer = ByteBuffer.allocate(strideU * ((height + 1) / 2))
  override val dataV: ByteBuffer = ByteBuffer.allocate(dataU.capacity())
  private val references = AtomicInteger(1)

  companion object {
    fun allocate(width: Int, height: Int) = JavaI420Buffer(width, height)
  }

  override fun toI420() = apply { retain() }

  override fun retain() {
    check(references.getAndIncrement() > 0) { "buffer already released" }
  }

  /**
   * Reaching zero frees nothing here, unlike libwebrtc, which then runs the buffer's release
   * callback.
   */
  override fun release() {
    check(references.decrementAndGet() >= 0) { "buffer already released" }
  }

  override fun cropAndScale(
    cropX: Int,
    cropY: Int,
    cropWidth: Int,
    cropHeight: Int,
    scaleWidth: Int,
    scaleHeight: Int,
  ): VideoFrame.Buffer {
    // This always copies into a new buffer, even when the crop size equals the scale size.
    val scaled = allocate(scaleWidth, scaleHeight)
    scalePlane(dataY, strideY, cropX, cropY, cropWidth, cropHeight, scaled.dataY, scaled.strideY, scaleWidth, scaleHeight)
    val chromaWidth = (scaleWidth + 1) / 2
    val chromaHeight = (scaleHeight + 1) / 2
    for ((source, target) in listOf(dataU to scaled.dataU, dataV to scaled.dataV)) {
      scalePlane(
        source, strideU, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2,
        target, scaled.strideU, chromaWidth, chromaHeight,
      )
    }
    return scaled
  }

  private fun scalePlane(
    source: ByteBuffer, sourceStride: Int, x0: Int, y0: Int, width: Int, height: Int,
    target: ByteBuffer, targetStride: Int, targetWidth: Int, targetHeight: Int,
  ) {
    for (y in 0 until targetHeight) {
      val row = (y0 + (2 * y + 1) * height / (2 * targetHeight)) * sourceStride
      for (x in 0 until targetWidth) {
        target.put(y * targetStride + x, source.get(row + x0 + (2 * x + 1) * width / (2 * targetWidth)))
      }
    }
  }
}
