// Stand-in for the host application: the exception handler of its job processors (logs the failure).
package jetbrains.charisma.persistent

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler
import mu.KLogging

class DefaultExceptionHandler : JobProcessorExceptionHandler {
    override fun handle(processor: JobProcessor, job: Job, t: Throwable) {
        logger.error(t) { "${processor.name}: job $job failed" }
    }

    companion object : KLogging()
}
