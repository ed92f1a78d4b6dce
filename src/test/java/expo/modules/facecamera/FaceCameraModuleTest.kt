/*
 * Drives the FaceCamera module as the JavaScript side would, through a launched MainActivity.
 * start registers the face-duel processor, which is wrapped in a VideoEffectProcessor so that
 * synthetic I420 frames can be pushed through it. Each frame's observation or error event is taken
 * from a blocking queue filled by listeners. The tests cover the clock, the values and upright
 * snapshot of a frame, stop, backgrounding and destroy, start's argument and timestamp rules, and
 * how long frames stay available for snapshots.
 */
package expo.modules.facecamera

import android.graphics.BitmapFactory
import com.facebook.react.ReactApplication
import com.galvavio.app.MainActivity
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoEffectProcessor
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TimestampAligner
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class FaceCameraModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val host = (activity.get().application as ReactApplication).reactHost
  private val faceCamera = host.nativeModules.getValue("FaceCamera") as ModuleDefinition
  private val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>?>>()
  private lateinit var camera: VideoEffectProcessor

  init {
    // Events of both kinds share one queue as (name, body), so feed returns whichever comes first.
    for (event in listOf("observation", "error")) faceCamera.addListener(event) { events += event to it }
  }

  @After
  fun destroy() = host.destroy()

  private fun start(mode: String) {
    faceCamera.call("start", mode)
    camera = VideoEffectProcessor(listOf(ProcessorProvider.getProcessor("face-duel")), SurfaceTextureHelper())
    camera.setSink {}
  }

  /** A grey 640x360 frame whose top half is black in its first [dark] columns; returns its event. */
  private fun feed(timeMs: Long, dark: Int = 0, rotation: Int = 0, width: Int = 640, waitMs: Long = 3000): Map<String, Any?>? {
    val buffer = JavaI420Buffer.allocate(width, 360)
    buffer.dataY.array().fill(200.toByte())
    // Dark luma 20 fills the first dark columns of rows 0 to 179, and neutral chroma 128 keeps the
    // rest grey.
    for (row in 0 until 180) buffer.dataY.array().fill(20, row * width, row * width + dark)
    buffer.dataU.array().fill(128.toByte())
    buffer.dataV.array().fill(128.toByte())
    camera.onFrameCaptured(VideoFrame(buffer, rotation, timeMs * 1_000_000))
    return events.poll(waitMs, TimeUnit.MILLISECONDS)?.second
  }

  private fun snapshot(timestamp: Any?) = faceCamera.call("snapshot", timestamp) as String?

  @Test
  fun monotonicNowIsTheRtcClock() {
    val before = TimestampAligner.getRtcTimeNanos() / 1e6
    val now = faceCamera.call("monotonicNow") as Double
    assertTrue(now >= before && now <= TimestampAligner.getRtcTimeNanos() / 1e6)
  }

  @Test
  fun framesAreObservedAndKeptUpright() {
    start("friends")
    // Turned upright, the black block lies in the upper-right quarter: a fifth of it, and 0.4 of
    // the top eighth.
    val first = feed(0, dark = 64, rotation = 90)!!
    val values = listOf("faceCount", "left", "right", "mouth", "brow", "yaw", "pitch").map { first[it] }
    assertEquals(listOf(1, 0.0, 0.2, 0.0, 0.4, 0.0, 0.0), values.map { if (it is Double) Math.round(it * 1e6) / 1e6 else it })
    // With 128 dark columns, the block covers 128 of the 320 rows in the upright upper-right
    // quarter, giving 0.4.
    assertEquals(0.4, feed(100, dark = 128, rotation = 90)!!["right"] as Double, 1e-6)
    val jpeg = Base64.getDecoder().decode(snapshot(first["timestamp"]))
    val upright = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    // Turned upright the frame is 360x640 and the snapshot is half that, so the block lies at x 90
    // to 179 and y 0 to 31; (170, 10) reads dark in its blue byte and (10, 10) reads grey.
    assertEquals(180 to 320, upright.width to upright.height)
    assertTrue(upright.getPixel(170, 10) and 0xff < 64 && upright.getPixel(10, 10) and 0xff > 128)
    faceCamera.call("calibrate")
    assertNull(snapshot(first["timestamp"]))
  }

  @Test
  fun stopPassesFramesUntouched() {
    start("friends")
    faceCamera.call("stop")
    assertNull(ProcessorProvider.getProcessor("face-duel"))
    assertNull(feed(0, waitMs = 500))
  }

  @Test
  fun backgroundStopsAndDestroyEndsTheCamera() {
    start("random")
    activity.pause()
    faceCamera.call("clearFrames")
    assertNull(ProcessorProvider.getProcessor("face-duel"))
    assertNull(feed(0, waitMs = 500))
    host.destroy()
    assertEquals("DETECTOR_START_FAILED", assertThrows(CodedException::class.java) { start("friends") }.code)
  }

  @Test
  fun startRules() {
    assertThrows(IllegalArgumentException::class.java) { start("solo") }
    start("random")
    // A zero-width frame gives an error event holding only its code. The next frame, at 100 ms, is
    // observed, but a frame repeating that time gives no event of either kind.
    assertEquals(mapOf("code" to "DETECTOR_ERROR"), feed(0, width = 0))
    assertNotNull(feed(100))
    assertNull(feed(100, waitMs = 500))
    assertNull(snapshot(100.0))
  }

  @Test
  fun snapshotsKeepTwelveFramesOfHalfASecond() {
    start("friends")
    // Frame times are 30 ms apart, 0 to 390 ms. The test expects no snapshot 200 ms before the
    // first frame but one 200 ms before the third, and none 251 ms past the newest. After a frame
    // at 1000 ms, it expects none at the former newest, 610 ms older.
    val times = (0L until 14L).map { feed(it * 30)!!["timestamp"] as Double }
    assertNull(snapshot(times[0] - 200))
    assertNotNull(snapshot(times[2] - 200))
    assertNull(snapshot(times[13] + 251))
    feed(1000)
    assertNull(snapshot(times[13]))
  }
}
