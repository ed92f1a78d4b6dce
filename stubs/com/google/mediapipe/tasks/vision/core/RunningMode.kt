// Stand-in for MediaPipe's RunningMode: single images, or video frames in time order.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO }
