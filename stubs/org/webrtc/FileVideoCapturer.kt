// Stand-in for the camera (a device): reads YUV4MPEG2 4:2:0 frames from a file and hands them to a
// CapturerObserver at the given frame rate, stamped with the camera clock (the JVM's monotonic
// clock) and carrying the given rotation. It captures on the calling thread until the file ends.
package org.webrtc

import java.io.DataInputStream
import java.io.EOFException
import java.io.File

class FileVideoCapturer(private val inputFile: String, private val rotation: Int = 0) {
  fun capture(observer: CapturerObserver, framerate: Int) {
    DataInputStream(File(inputFile).inputStream().buffered()).use { input ->
      val header = readLine(input)?.split(' ') ?: throw EOFException(inputFile)
      require(header[0] == "YUV4MPEG2") { "not a Y4M file" }
      val fields = header.drop(1).associate { it.take(1) to it.drop(1) }
      require(fields["C"]?.startsWith("420") ?: true) { "only 4:2:0 is read" }
      val width = fields.getValue("W").toInt()
      val height = fields.getValue("H").toInt()
      observer.onCapturerStarted(true)
      val startNs = System.nanoTime()
      var index = 0L
      while (readLine(input)?.startsWith("FRAME") == true) {
        val buffer = JavaI420Buffer.allocate(width, height)
        for (plane in listOf(buffer.dataY, buffer.dataU, buffer.dataV)) input.readFully(plane.array())
        val dueNs = startNs + index++ * 1_000_000_000L / framerate
        Thread.sleep(maxOf(0L, (dueNs - System.nanoTime()) / 1_000_000))
        val frame = VideoFrame(buffer, rotation, System.nanoTime())
        observer.onFrameCaptured(frame)
        frame.release()
      }
      observer.onCapturerStopped()
    }
  }

  private fun readLine(input: DataInputStream): String? {
    val line = StringBuilder()
    while (true) {
      val next = input.read()
      if (next < 0) return if (line.isEmpty()) null else line.toString()
      if (next == '\n'.code) return line.toString()
      line.append(next.toChar())
    }
  }
}
