// Stand-ins for libwebrtc's Java API (its JNI library is built for Android only): a frame is a
// reference-counted buffer with its rotation and its capture time in nanoseconds; a capturer hands
// frames to a CapturerObserver, and a VideoProcessor passes them on to a VideoSink.
// SurfaceTextureHelper holds nothing: frames here are I420 buffers, never textures.
package org.webrtc

import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
  interface Buffer {
    val width: Int
    val height: Int

    fun toI420(): I420Buffer?

    fun retain()

    fun release()

    fun cropAndScale(cropX: Int, cropY: Int, cropWidth: Int, cropHeight: Int, scaleWidth: Int, scaleHeight: Int): Buffer
  }

  interface I420Buffer : Buffer {
    val dataY: ByteBuffer
    val dataU: ByteBuffer
    val dataV: ByteBuffer
    val strideY: Int
    val strideU: Int
    val strideV: Int
  }

  fun retain() = buffer.retain()

  fun release() = buffer.release()
}

interface CapturerObserver {
  fun onCapturerStarted(success: Boolean)

  fun onCapturerStopped()

  fun onFrameCaptured(frame: VideoFrame)
}

fun interface VideoSink {
  fun onFrame(frame: VideoFrame)
}

interface VideoProcessor : CapturerObserver {
  fun setSink(sink: VideoSink?)
}

class SurfaceTextureHelper
