// Stand-in for MediaPipe's MPImage (MediaPipe's tasks are not served here, and their engine is
// native): an image that holds a bitmap.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal val bitmap: Bitmap) : AutoCloseable {
  /** The bitmap belongs to the caller; there is nothing else to free. */
  override fun close() {}
}
