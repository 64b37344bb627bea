/*
 * Runs notification jobs on one worker thread, starting it after construction and stopping it on
 * destroy. Delayed queueing hands each new job any job it displaced, so the new job can take over
 * that job's release handler. After each processed job, the job's release handler is told that the
 * work has ended, and then the base class step runs.
 */
package jetbrains.youtrack.notifications.sending

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.charisma.persistent.DefaultExceptionHandler
import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.api.webr.LocalScoped

import org.springframework.stereotype.Service

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@Service("notificationJobProcessor") @LocalScoped open class NotificationJobProcessor : BeanContainerAwareSingleThreadDelegatingJobProcessor("NotificationJobProcessor") {

    @PostConstruct
    fun init() {
        exceptionHandler = DefaultExceptionHandler()
        start()
    }

    @PreDestroy
    override fun finish() {
        super.finish()
    }

    override fun afterProcessingJob(job: Job) {
        (job as? NotificationJob)?.release()
        super.afterProcessingJob(job)
    }

    /**
     * The lock keeps another thread from queueing between the delayed queue call and the merge, so
     * a displaced job is always merged into the job that replaced it.
     */
    open fun queueIn(newJob: NotificationJob) {
        // send jobs will be merged, this avoids possible races
        synchronized(this) {
            val oldJob = queueIn(newJob, NotificationJobProcessorUtils.getTimeToWaitBeforeSend())
            if (oldJob != null) {
                newJob.merge(oldJob as NotificationJob)
            }
        }
    }
}
