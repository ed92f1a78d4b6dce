// Stand-ins for MediaPipe's images (MediaPipe's tasks are not served here, and their engine is
// native): an MPImage holds the bitmap that BitmapImageBuilder wraps.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal val bitmap: Bitmap) : AutoCloseable {
  /** The bitmap belongs to the caller; there is nothing else to free. */
  override fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
  fun build() = MPImage(bitmap)
}
