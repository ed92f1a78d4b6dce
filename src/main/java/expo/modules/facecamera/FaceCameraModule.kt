/*
 * Runs a MediaPipe face landmarker on WebRTC camera frames and reports blink, mouth, brow and
 * head-angle scores to JavaScript as "observation" events. A video processor registered as
 * "face-duel" retains each frame, wraps it in an AnalysisFrame and offers it to a LatestFrameQueue
 * built on the single-thread worker, where analyze and detect run. The generation counter, changed
 * under stateLock by start, stop and invalidate, tags every queued frame, so work from an earlier
 * session is dropped. In "friends" mode recent upright frames are kept so snapshot can return a
 * JPEG near a requested timestamp.
 */
package expo.modules.facecamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessorFactoryInterface

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

class FaceCameraModule : Module() {
  /**
   * Timestamp is in CaptureClock milliseconds; the bitmap belongs to the deque and is recycled
   * when evicted or cleared.
   */
  private data class Frame(val timestamp: Long, val bitmap: Bitmap)

  /**
   * Pairs a frame with the generation current when it was captured; close lets a discarded entry
   * release its AnalysisFrame.
   */
  private data class PendingAnalysis(
    val token: Int,
    val frame: AnalysisFrame
  ) : AutoCloseable {
    override fun close() {
      frame.close()
    }
  }

  /**
   * One thread runs model creation, detection, snapshots and cleanup one at a time, so the
   * landmarker and frame buffer need no lock of their own.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val analysisQueue = LatestFrameQueue<PendingAnalysis>(worker) { pending ->
    analyze(pending.frame, pending.token)
  }
  private val stateLock = Any()
  /**
   * Starts completed so a stop after destroy still returns a finished future.
   */
  private var cleanupFuture: Future<*> = CompletableFuture.completedFuture(null)
  private var destroyed = false
  /**
   * Volatile because the WebRTC processing thread reads these without taking stateLock.
   */
  @Volatile private var enabled = false
  @Volatile private var generation = 0
  @Volatile private var mode = "random"
  private var landmarker: FaceLandmarker? = null
  private var delegate = Delegate.CPU
  private var registered = false
  private var captureClock: CaptureClock? = null
  /**
   * VIDEO running mode needs strictly increasing timestamps; -1 means no frame has been analyzed
   * yet.
   */
  private var lastTimestamp = -1L
  private val frames = ArrayDeque<Frame>()
  private val analysisScratch = AnalysisFrame.Scratch()

  override fun definition() = ModuleDefinition {
    Name("FaceCamera")
    Events("observation", "error")

    // Exposes the same time base as observation timestamps, so JavaScript can compare the two.
    AsyncFunction("monotonicNow") { CaptureClock.nowMilliseconds() }

    AsyncFunction("start") { requestedMode: String ->
      require(requestedMode == "friends" || requestedMode == "random")
      try {
        val context = appContext.reactContext ?: throw IllegalStateException("CONTEXT_UNAVAILABLE")
        val start: Future<*>
        synchronized(stateLock) {
          val token = invalidate()
          start = worker.submit {
            // A stop or another start between submit and run has moved the generation, so this
            // start gives up before loading a model.
            if (token != generation) throw IllegalStateException("START_CANCELLED")
            cleanup()
            try {
              // GPU is tried first; any RuntimeException while building falls back to CPU.
              landmarker = createLandmarker(context, Delegate.GPU)
              delegate = Delegate.GPU
            } catch (_: RuntimeException) {
              landmarker = createLandmarker(context, Delegate.CPU)
              delegate = Delegate.CPU
            }
            // Re-checked under the lock because stop may have run while the model was loading;
            // only the current session enables analysis and registers the processor.
            synchronized(stateLock) {
              if (token == generation) {
                mode = requestedMode
                lastTimestamp = -1
                enabled = true
                ProcessorProvider.addProcessor("face-duel", VideoFrameProcessorFactoryInterface { Analyzer() })
                registered = true
              }
            }
            // When superseded, the landmarker just built is released rather than left behind.
            if (token != generation) {
              cleanup()
              throw IllegalStateException("START_CANCELLED")
            }
          }
        }
        // Blocks until the worker finishes; cancellation and model errors alike become one coded
        // error.
        start.get()
      } catch (_: Exception) {
        throw CodedException("DETECTOR_START_FAILED", "Could not start the eye detector. Restart the camera and try again.", null)
      }
    }

    AsyncFunction("stop") { stop().get() }
    // Calibration only discards buffered frames, on the worker so detect is not appending at the
    // same time.
    AsyncFunction("calibrate") { worker.submit { clearFrames() }.get() }
    AsyncFunction("clearFrames") { worker.submit { clearFrames() }.get() }
    AsyncFunction("snapshot") { timestamp: Double ->
      worker.submit(Callable<String?> {
        if (mode != "friends") return@Callable null
        // Picks the frame closest in time, e.g. frames at 1000 and 1040 with a request of 1030
        // give 1040, a gap of 10 that passes the 250 ms limit.
        val frame = frames.minByOrNull { abs(it.timestamp - timestamp) }
          ?: return@Callable null
        if (abs(frame.timestamp - timestamp) > 250) return@Callable null
        val output = ByteArrayOutputStream()
        frame.bitmap.compress(Bitmap.CompressFormat.JPEG, 65, output)
        val bytes = output.toByteArray()
        // Encoded JPEGs over 96 KiB are refused and yield null.
        if (bytes.size > 98_304) return@Callable null
        Base64.encodeToString(bytes, Base64.NO_WRAP)
      }).get()
    }

    OnActivityEntersBackground { stop() }
    // Cleanup is queued before the worker shuts down, so it still runs; later stops return that
    // same future.
    OnDestroy { stop(destroy = true) }
  }

  /**
   * VIDEO mode, up to two faces, with blendshapes and transformation matrices, which detect reads.
   */
  private fun createLandmarker(context: Context, delegate: Delegate): FaceLandmarker =
    FaceLandmarker.createFromOptions(
      context,
      FaceLandmarker.FaceLandmarkerOptions.builder()
        .setBaseOptions(
          BaseOptions.builder()
            .setModelAssetPath("face_landmarker.task")
            .setDelegate(delegate)
            .build()
        )
        .setRunningMode(RunningMode.VIDEO)
        .setNumFaces(2)
        .setOutputFaceBlendshapes(true)
        .setOutputFacialTransformationMatrixes(true)
        .build()
    )

  /**
   * Refuses after destroy and returns the new generation used as the session token.
   */
  private fun invalidate(): Int = synchronized(stateLock) {
    if (destroyed) throw IllegalStateException("CAMERA_DESTROYED")
    enabled = false
    analysisQueue.clear()
    return ++generation
  }

  private fun stop(destroy: Boolean = false): Future<*> = synchronized(stateLock) {
    enabled = false
    analysisQueue.clear()
    ++generation
    if (!destroyed) {
      cleanupFuture = worker.submit {
        cleanup()
      }
      if (destroy) {
        destroyed = true
        worker.shutdown()
      }
    }
    return cleanupFuture
  }

  /**
   * Nested finally blocks release the clock, frames, scratch and processor registration even if
   * closing an earlier resource throws.
   */
  private fun cleanup() {
    analysisQueue.clear()
    val detector = landmarker
    landmarker = null
    try {
      detector?.close()
    } finally {
      val clock = captureClock
      captureClock = null
      try {
        clock?.close()
      } finally {
        clearFrames()
        analysisScratch.clear()
        if (registered) {
          ProcessorProvider.removeProcessor("face-duel")
          registered = false
        }
      }
    }
  }

  private fun clearFrames() {
    frames.forEach { it.bitmap.recycle() }
    frames.clear()
  }

  private inner class Analyzer : VideoFrameProcessor {
    override fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper): VideoFrame {
      // Retained before wrapping; the frame itself is returned unchanged, so video passes through
      // untouched.
      frame.retain()
      if (enabled) {
        val token = generation
        try {
          val analysis = AnalysisFrame(frame)
          // Checked again because stop can run while the AnalysisFrame is being built.
          if (!enabled || token != generation) {
            analysis.close()
            return frame
          }
          analysisQueue.offer(PendingAnalysis(token, analysis))
        } catch (_: Exception) {
          if (enabled && token == generation) {
            sendEvent("error", mapOf("code" to "DETECTOR_ERROR"))
          }
        }
      }
      return frame
    }
  }

  private fun analyze(analysis: AnalysisFrame, token: Int) {
    try {
      if (!enabled || token != generation) return

      // The clock is created on the first analyzed frame and closed in cleanup.
      val clock = captureClock ?: CaptureClock().also { captureClock = it }
      val timestamp = clock.milliseconds(analysis.timestampNs)
      // Frames whose millisecond timestamp does not advance, such as two captures 0.4 ms apart,
      // are skipped to keep VIDEO timestamps increasing.
      if (timestamp <= lastTimestamp) return
      lastTimestamp = timestamp

      // Taken before bitmap conversion, so inferenceMs also covers conversion and frame saving.
      val startedAt = System.nanoTime()
      val bitmap = analysis.bitmap(analysisScratch)
      try {
        detect(analysis, token, bitmap, timestamp, startedAt)
      } finally {
        if (!bitmap.isRecycled) bitmap.recycle()
      }
    } catch (_: Exception) {
      if (enabled && token == generation) {
        sendEvent("error", mapOf("code" to "DETECTOR_ERROR"))
      }
    }
  }

  private fun detect(
    analysis: AnalysisFrame,
    token: Int,
    bitmap: Bitmap,
    timestamp: Long,
    startedAt: Long
  ) {
    val image = BitmapImageBuilder(bitmap).build()
    try {
      val imageOptions = ImageProcessingOptions.builder()
        .setRotationDegrees(analysis.rotation)
        .build()
      val result = try {
        landmarker!!.detectForVideo(image, imageOptions, timestamp)
      } catch (error: RuntimeException) {
        // A failing GPU detector is replaced by a CPU one and the frame is retried.
        if (delegate != Delegate.GPU) throw error
        delegate = Delegate.CPU
        val old = landmarker
        landmarker = null
        try {
          old?.close()
        } catch (_: RuntimeException) {
        }
        landmarker = createLandmarker(
          appContext.reactContext ?: throw IllegalStateException("CONTEXT_UNAVAILABLE"),
          Delegate.CPU
        )
        landmarker!!.detectForVideo(image, imageOptions, timestamp)
      }

      // Only the first face's blendshapes are used; with no face the map is empty and each score
      // reports 0.0.
      val blendshapes = result.faceBlendshapes().map { faces ->
        faces.firstOrNull()?.associate { it.categoryName() to it.score().toDouble() }.orEmpty()
      }.orElse(emptyMap())
      val count = result.faceLandmarks().size
      val matrix = result.facialTransformationMatrixes().map { it.firstOrNull() }.orElse(null)
      // Yaw is atan2 of elements 8 and 10, so 0 and 1 give 0; pitch uses element 9 against their
      // length; both default to 1.0 without a matrix.
      val yaw = matrix?.let { atan2(it[8].toDouble(), it[10].toDouble()) } ?: 1.0
      val pitch = matrix?.let {
        val horizontal = sqrt((it[8] * it[8] + it[10] * it[10]).toDouble())
        atan2(-it[9].toDouble(), horizontal)
      } ?: 1.0

      if (mode == "friends") {
        val rotation = Matrix().apply {
          postRotate(analysis.rotation.toFloat())
        }
        // Rotated upright and copied as immutable ARGB_8888; the intermediate is recycled unless
        // createBitmap returned the input itself.
        val saved = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotation, true)
        val copy = saved.copy(Bitmap.Config.ARGB_8888, false)
          ?: throw IllegalStateException("FRAME_UNAVAILABLE")
        if (saved !== bitmap) saved.recycle()
        frames.addLast(Frame(timestamp, copy))
        // Keep at most 12 frames, 12 MiB of pixels and 500 ms of history.
        while (
          frames.size > 12 ||
          frames.sumOf { it.bitmap.allocationByteCount } > 12 * 1024 * 1024 ||
          frames.first().timestamp < timestamp - 500
        ) {
          // For 640x480 frames of 1,228,800 bytes each, the 12 MiB limit evicts down to 10 frames
          // before the count limit applies.
          frames.removeFirst().bitmap.recycle()
        }
      }

      // Stale sessions send nothing, though their frame may already be buffered above.
      if (enabled && token == generation) {
        sendEvent(
          "observation",
          mapOf(
            "timestamp" to timestamp.toDouble(),
            "faceCount" to count,
            "left" to (blendshapes["eyeBlinkLeft"] ?: 0.0),
            "right" to (blendshapes["eyeBlinkRight"] ?: 0.0),
            "mouth" to (blendshapes["jawOpen"] ?: 0.0),
            "brow" to (blendshapes["browInnerUp"] ?: 0.0),
            "yaw" to yaw,
            "pitch" to pitch,
            "inferenceMs" to (System.nanoTime() - startedAt) / 1_000_000.0
          )
        )
      }
    } finally {
      image.close()
    }
  }
}
