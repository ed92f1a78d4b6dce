/*
 * Unit tests for two helpers of the module: AnalysisFrame, which turns a VideoFrame into a bitmap,
 * and LatestFrameQueue, which hands offered items to an executor. They check scaling, BT.601
 * colour at an odd size, and the error after close. They also check that only the newest pending
 * item is handled while every item is closed.
 */
package expo.modules.facecamera

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class FrameRulesTest {
  private class Item : AutoCloseable {
    var closed = false

    override fun close() {
      closed = true
    }
  }

  private fun frame(width: Int, height: Int) = VideoFrame(JavaI420Buffer.allocate(width, height), 0, 0)

  @Test
  fun analysisFrameScalesOddSizesAndConvertsBt601() {
    // 1280x720 comes out as 320x180.
    AnalysisFrame(frame(1280, 720)).use { assertEquals(320 to 180, it.bitmap(AnalysisFrame.Scratch()).let { b -> b.width to b.height }) }
    val source = frame(5, 3)
    val i420 = source.buffer as VideoFrame.I420Buffer
    i420.dataY.array().fill(235.toByte())
    i420.dataU.array().fill(128.toByte())
    i420.dataV.array().fill(128.toByte())
    // The last chroma sample covers only the odd corner pixel, which is made red.
    i420.dataY.put(2 * 5 + 4, 81)
    // Chroma planes of a 5x3 frame are 3x2, so 1*3+2 is row 1, column 2, and luma index 2*5+4 is
    // pixel (4, 2).
    i420.dataU.put(1 * 3 + 2, 90)
    i420.dataV.put(1 * 3 + 2, 240.toByte())
    val analysis = AnalysisFrame(source)
    val bitmap = analysis.bitmap(AnalysisFrame.Scratch())
    // Y 235 with neutral chroma is BT.601 white, and (3, 2) uses a neutral sample; Y 81, U 90, V
    // 240 is BT.601 red.
    assertEquals(0xffffffff.toInt(), bitmap.getPixel(3, 2))
    assertEquals(0xffff0000.toInt(), bitmap.getPixel(4, 2))
    analysis.close()
    assertEquals("FRAME_RELEASED", assertThrows(IllegalStateException::class.java) { analysis.bitmap(AnalysisFrame.Scratch()) }.message)
  }

  @Test
  fun latestFrameQueueProcessesOnlyTheNewest() {
    val tasks = ArrayDeque<Runnable>()
    val processed = mutableListOf<Item>()
    val items = List(4) { Item() }
    lateinit var queue: LatestFrameQueue<Item>
    // The queue is lateinit because its own handler offers to it. While item 0 is handled, items 1
    // to 3 arrive, and the test expects only item 3 to be handled after it, with 1 and 2 closed
    // unprocessed.
    queue = LatestFrameQueue(Executor { tasks.add(it) }) {
      processed += it
      if (it == items[0]) items.drop(1).forEach(queue::offer)
    }
    queue.offer(items[0])
    while (tasks.isNotEmpty()) tasks.removeFirst().run()
    assertEquals(listOf(items[0], items[3]), processed)
    assertTrue(items.all { it.closed })

    val rejected = Item()
    // When the executor refuses the task, offer still closes the item, and the test expects no
    // exception from it.
    LatestFrameQueue<Item>({ throw RejectedExecutionException() }) {}.offer(rejected)
    assertTrue(rejected.closed)
  }
}
