// Stand-in for MediaPipe's Category: a named score.
package com.google.mediapipe.tasks.components.containers

class Category(private val name: String, private val value: Float) {
  fun categoryName() = name

  fun score() = value
}
