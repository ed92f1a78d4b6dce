// Stand-in for MediaPipe's FaceLandmarker, whose engine is native and not served here. There is no
// GPU, so the GPU delegate fails. On the image turned upright by the options' rotation, a uniform
// image has no face; otherwise one face whose blendshapes are the shares of dark pixels (luma below
// 64) in the regions where eyes, mouth and brows are looked for, and whose pose is the identity.
// Landmark points are not modelled: each face's entry in faceLandmarks is empty.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) : AutoCloseable {
  private var closed = false
  private var lastTimestampMs = Long.MIN_VALUE

  /** The options are their own builder. */
  class FaceLandmarkerOptions private constructor() {
    internal var baseOptions = BaseOptions.builder().build()
    internal var runningMode = RunningMode.IMAGE
    internal var numFaces = 1
    internal var outputFaceBlendshapes = false
    internal var outputFacialTransformationMatrixes = false

    fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }

    fun setRunningMode(value: RunningMode) = apply { runningMode = value }

    fun setNumFaces(value: Int) = apply { numFaces = value }

    fun setOutputFaceBlendshapes(value: Boolean) = apply { outputFaceBlendshapes = value }

    fun setOutputFacialTransformationMatrixes(value: Boolean) = apply { outputFacialTransformationMatrixes = value }

    fun build() = this

    companion object {
      fun builder() = FaceLandmarkerOptions()
    }
  }

  companion object {
    fun createFromOptions(context: Context, options: FaceLandmarkerOptions): FaceLandmarker {
      if (options.baseOptions.delegate == Delegate.GPU) throw IllegalStateException("No GPU on this device")
      return FaceLandmarker(options)
    }
  }

  fun detectForVideo(image: MPImage, imageProcessingOptions: ImageProcessingOptions, timestampMs: Long): FaceLandmarkerResult {
    check(!closed) { "FaceLandmarker is closed" }
    check(options.runningMode == RunningMode.VIDEO) { "Not in VIDEO mode" }
    require(timestampMs > lastTimestampMs) { "Timestamps must increase: $timestampMs after $lastTimestampMs" }
    lastTimestampMs = timestampMs
    val source = image.bitmap
    val turn = Matrix().apply { postRotate(imageProcessingOptions.rotationDegrees.toFloat()) }
    val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, turn, false)
    val width = upright.width
    val height = upright.height
    val pixels = IntArray(width * height).also { upright.getPixels(it, 0, width, 0, 0, width, height) }
    val luma = pixels.map { ((it shr 16 and 0xff) * 299 + (it shr 8 and 0xff) * 587 + (it and 0xff) * 114) / 1000 }
    val faces = if (luma.all { it == luma[0] }) 0 else minOf(1, options.numFaces)

    fun darkShare(left: Int, top: Int, right: Int, bottom: Int): Float {
      var dark = 0
      for (y in top until bottom) for (x in left until right) if (luma[y * width + x] < 64) dark++
      return dark.toFloat() / maxOf(1, (right - left) * (bottom - top))
    }

    val blendshapes = List(faces) {
      listOf(
        Category("eyeBlinkLeft", darkShare(0, 0, width / 2, height / 2)),
        Category("eyeBlinkRight", darkShare(width / 2, 0, width, height / 2)),
        Category("jawOpen", darkShare(width / 4, height / 2, width * 3 / 4, height)),
        Category("browInnerUp", darkShare(0, 0, width, height / 8)),
      )
    }
    val identity = FloatArray(16) { if (it % 5 == 0) 1f else 0f }
    return FaceLandmarkerResult(
      List(faces) { emptyList() },
      if (options.outputFaceBlendshapes) Optional.of(blendshapes) else Optional.empty(),
      if (options.outputFacialTransformationMatrixes) Optional.of(List(faces) { identity }) else Optional.empty(),
    )
  }

  override fun close() {
    closed = true
  }
}

class FaceLandmarkerResult(
  private val landmarks: List<List<Any>>,
  private val blendshapes: Optional<List<List<Category>>>,
  private val matrixes: Optional<List<FloatArray>>,
) {
  fun faceLandmarks() = landmarks

  fun faceBlendshapes() = blendshapes

  fun facialTransformationMatrixes() = matrixes
}
