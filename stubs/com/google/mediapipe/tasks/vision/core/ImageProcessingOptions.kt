// Stand-ins for MediaPipe's RunningMode (single images, or video frames in time order) and
// ImageProcessingOptions, the clockwise rotation applied to the image before detection. The options
// are their own builder.
package com.google.mediapipe.tasks.vision.core

class ImageProcessingOptions private constructor() {
  var rotationDegrees = 0
    private set

  fun setRotationDegrees(value: Int) = apply { rotationDegrees = value }

  fun build() = apply { require(rotationDegrees % 90 == 0) { "rotation must be a multiple of 90" } }

  companion object {
    fun builder() = ImageProcessingOptions()
  }
}

enum class RunningMode { IMAGE, VIDEO }
