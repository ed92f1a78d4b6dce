// Stand-in for MediaPipe's BitmapImageBuilder: wraps a bitmap in an MPImage.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class BitmapImageBuilder(private val bitmap: Bitmap) {
  fun build() = MPImage(bitmap)
}
