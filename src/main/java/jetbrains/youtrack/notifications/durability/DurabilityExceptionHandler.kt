/*
 * Logs any throwable from a durability job processor at error level, naming the terminated job,
 * and does nothing else.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler
import mu.KLogging

class DurabilityExceptionHandler : JobProcessorExceptionHandler {

  override fun handle(processor: JobProcessor, job: Job, e: Throwable) {
    logger.error(e) { "$job was terminated" }
  }

  companion object : KLogging()
}
