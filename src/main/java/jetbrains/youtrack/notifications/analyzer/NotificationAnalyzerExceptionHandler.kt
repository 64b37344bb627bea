/*
 * Handles a job that failed in the notification analyzer processor. It first reads the
 * notification durability setting in a transient-store transaction. It then passes a callback to
 * the job's applyWithRelease that logs the termination and persists the job with an empty list in
 * a second transaction. Any job given to this handler must be an AbstractAnalyzerJob, or the cast
 * throws ClassCastException.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import mu.KLogging

class NotificationAnalyzerExceptionHandler : JobProcessorExceptionHandler {
    override fun handle(p: JobProcessor, j: Job, e: Throwable) {
        val job = j as AbstractAnalyzerJob
        val durability = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            XdNotificationDurability.get()
        }
        job.applyWithRelease(durability, {
            logger.error("${job.logInfo} was terminated", e)
            DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                job.persist(emptyList())
            }
        })
    }
    companion object : KLogging()
}
