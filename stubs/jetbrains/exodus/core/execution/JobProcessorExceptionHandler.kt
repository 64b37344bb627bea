// Stand-in for the host application: what a JobProcessor does with a job that threw.
package jetbrains.exodus.core.execution

interface JobProcessorExceptionHandler {
    fun handle(processor: JobProcessor, job: Job, t: Throwable)
}
