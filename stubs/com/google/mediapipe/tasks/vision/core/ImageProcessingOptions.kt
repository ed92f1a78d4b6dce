// Stand-in for MediaPipe's ImageProcessingOptions: the clockwise rotation applied to the image
// before detection.
package com.google.mediapipe.tasks.vision.core

class ImageProcessingOptions private constructor(val rotationDegrees: Int) {
  class Builder {
    private var rotationDegrees = 0

    fun setRotationDegrees(value: Int) = apply { rotationDegrees = value }

    fun build(): ImageProcessingOptions {
      require(rotationDegrees % 90 == 0) { "rotation must be a multiple of 90" }
      return ImageProcessingOptions(rotationDegrees)
    }
  }

  companion object {
    fun builder() = Builder()
  }
}
