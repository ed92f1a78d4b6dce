/*
 * Camera nanosecond timestamps come back as whole milliseconds, truncated by integer division,
 * while nowMilliseconds keeps the fraction; close disposes the aligner.
 */
package expo.modules.facecamera

import org.webrtc.TimestampAligner

/** Translates camera timestamps to the RTC clock. */
internal class CaptureClock : AutoCloseable {
  companion object {
    fun nowMilliseconds(): Double = TimestampAligner.getRtcTimeNanos() / 1_000_000.0
  }

  private val aligner = TimestampAligner()

  fun milliseconds(cameraTimeNs: Long): Long = aligner.translateTimestamp(cameraTimeNs) / 1_000_000

  override fun close() = aligner.dispose()
}
