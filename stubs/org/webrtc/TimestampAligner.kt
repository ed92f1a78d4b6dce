// Stand-in for libwebrtc's TimestampAligner: the RTC clock is the JVM's monotonic clock, and camera
// times are moved onto it by the offset seen at the first frame.
package org.webrtc

class TimestampAligner {
  companion object {
    fun getRtcTimeNanos() = System.nanoTime()
  }

  private var offsetNs: Long? = null

  fun translateTimestamp(cameraTimeNs: Long): Long {
    val offset = offsetNs ?: (getRtcTimeNanos() - cameraTimeNs).also { offsetNs = it }
    return cameraTimeNs + offset
  }

  /** Nothing native to free. */
  fun dispose() {}
}
