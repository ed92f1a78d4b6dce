// Stand-ins for MediaPipe's BaseOptions, the model and the delegate (where inference runs) of a
// task. The options are their own builder.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor() {
  var modelAssetPath: String? = null
    private set
  var delegate = Delegate.CPU
    private set

  fun setModelAssetPath(value: String) = apply { modelAssetPath = value }

  fun setDelegate(value: Delegate) = apply { delegate = value }

  fun build() = this

  companion object {
    fun builder() = BaseOptions()
  }
}

enum class Delegate { CPU, GPU }
