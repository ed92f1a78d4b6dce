// Stand-in for libwebrtc's VideoProcessor: a capturer observer that passes frames on to a sink.
package org.webrtc

interface VideoProcessor : CapturerObserver {
  fun setSink(sink: VideoSink?)
}
