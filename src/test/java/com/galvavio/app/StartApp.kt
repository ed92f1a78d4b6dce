/*
 * Plays the JavaScript side against the FaceCamera module of a launched MainActivity. It starts
 * the module, streams a Y4M file through the registered face-duel processor and waits for analysis
 * to settle. It then saves a snapshot at the last observation's time, calibrates, backgrounds and
 * destroys the host, and prints each call's result or refusal.
 */
package com.galvavio.app

import com.facebook.react.ReactApplication
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoEffectProcessor
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.webrtc.FileVideoCapturer
import org.webrtc.SurfaceTextureHelper

/**
 * The start: runs the app on a Y4M recording under Robolectric, with this class playing the
 * JavaScript side. Options: -Dy4m=FILE (required), -Dmode=friends|random, -Dout=snapshot.jpg,
 * -Dfps=10, -Drotation=0.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun run() {
    val input = System.getProperty("y4m") ?: error("name the recording with -Dy4m=FILE")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = (activity.get().application as ReactApplication).reactHost
    val faceCamera = host.nativeModules.getValue("FaceCamera") as ModuleDefinition
    var events = 0
    var last: Map<String, Any?>? = null
    faceCamera.addListener("observation") { events++; last = it; println("observation $it") }
    faceCamera.addListener("error") { events++; println("error $it") }
    // The try is the function's value. A String result, the base64 snapshot, is printed by its
    // length. A failure prints its CodedException code, or else the exception, and gives Unit, so
    // the snapshot cast below yields null.
    fun call(function: String, vararg args: Any?) =
      try {
        faceCamera.call(function, *args).also { println("$function -> ${if (it is String) "${it.length} base64 characters" else it}") }
      } catch (e: Exception) {
        println("$function refused: ${(e as? CodedException)?.code ?: e}")
      }

    call("monotonicNow")
    call("start", System.getProperty("mode", "friends"))
    // The module tests expect start to register this processor, so null here means start was
    // refused and no frame is fed.
    val faceDuel = ProcessorProvider.getProcessor("face-duel")
    if (faceDuel != null) {
      val processor = VideoEffectProcessor(listOf(faceDuel), SurfaceTextureHelper()).apply { setSink {} }
      // Blocks until the file ends; at fps 10, frame n is due n × 100 ms after capture begins.
      FileVideoCapturer(input, System.getProperty("rotation", "0").toInt())
        .capture(processor, System.getProperty("fps", "10").toInt())
      // Frames are analysed on the module's worker: wait until the events stop coming.
      do {
        val seen = events
        Thread.sleep(500)
      } while (events != seen)
    }

    // 0.0 when no observation arrived.
    val timestamp = last?.get("timestamp") ?: 0.0
    val jpeg = call("snapshot", timestamp) as? String
    if (jpeg != null) {
      val out = File(System.getProperty("out", "snapshot.jpg"))
      out.writeBytes(Base64.getDecoder().decode(jpeg))
      println("snapshot written to $out")
    }
    call("calibrate")
    call("snapshot", timestamp)
    activity.pause()
    // Queued on the worker after the stop that the pause started.
    call("clearFrames")
    println("activity paused: face-duel registered = ${ProcessorProvider.getProcessor("face-duel") != null}")
    // Runs the destroy listeners and empties the host's modules while faceCamera keeps its
    // definition; the module tests expect the start after this to fail with DETECTOR_START_FAILED.
    host.destroy()
    call("start", "friends")
  }
}
