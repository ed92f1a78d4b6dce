// Stand-in for MediaPipe's Delegate: where inference runs.
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }
