// Stand-in for MediaPipe's FaceLandmarkerResult. Landmark points are not modelled: each face's entry
// in faceLandmarks is empty.
package com.google.mediapipe.tasks.vision.facelandmarker

import com.google.mediapipe.tasks.components.containers.Category
import java.util.Optional

class FaceLandmarkerResult(
  private val landmarks: List<List<Any>>,
  private val blendshapes: Optional<List<List<Category>>>,
  private val matrixes: Optional<List<FloatArray>>,
) {
  fun faceLandmarks() = landmarks

  fun faceBlendshapes() = blendshapes

  fun facialTransformationMatrixes() = matrixes
}
