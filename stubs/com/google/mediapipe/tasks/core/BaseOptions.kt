// Stand-in for MediaPipe's BaseOptions: the model and the delegate of a task.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
  class Builder {
    private var modelAssetPath: String? = null
    private var delegate = Delegate.CPU

    fun setModelAssetPath(value: String) = apply { modelAssetPath = value }

    fun setDelegate(value: Delegate) = apply { delegate = value }

    fun build() = BaseOptions(modelAssetPath, delegate)
  }

  companion object {
    fun builder() = Builder()
  }
}
