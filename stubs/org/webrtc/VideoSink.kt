// Stand-in for libwebrtc's VideoSink: receives processed frames.
package org.webrtc

fun interface VideoSink {
  fun onFrame(frame: VideoFrame)
}
