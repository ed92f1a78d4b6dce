// Stand-in for libwebrtc's CapturerObserver: receives a capturer's frames.
package org.webrtc

interface CapturerObserver {
  fun onCapturerStarted(success: Boolean)

  fun onCapturerStopped()

  fun onFrameCaptured(frame: VideoFrame)
}
