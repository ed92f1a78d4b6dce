/*
 * Hands only the newest offered item to process on the executor, closing each item it replaces or
 * has finished with. At most one drain task is queued at a time; if the executor rejects it, the
 * pending item is closed and dropped.
 */
package expo.modules.facecamera

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class LatestFrameQueue<T : AutoCloseable>(
  private val executor: Executor,
  private val process: (T) -> Unit,
) {
  private val pending = AtomicReference<T?>()
  private val scheduled = AtomicBoolean(false)

  fun offer(frame: T) {
    try {
      pending.getAndSet(frame)?.close()
    } finally {
      schedule()
    }
  }

  fun clear() {
    pending.getAndSet(null)?.close()
  }

  private fun schedule() {
    if (!scheduled.compareAndSet(false, true)) return
    try {
      executor.execute {
        try {
          val current = pending.getAndSet(null)
          try {
            current?.let(process)
          } finally {
            current?.close()
          }
        } finally {
          // Resetting the flag before rechecking pending lets an item offered during processing
          // get its own run.
          scheduled.set(false)
          if (pending.get() != null) schedule()
        }
      }
    } catch (_: RejectedExecutionException) {
      scheduled.set(false)
      clear()
    }
  }
}
