/*
 * Keeps a self-renewing chain of periodic jobs on a single-thread job processor. Each finished job
 * that the subclass recognises is followed by a new one, scheduled timeout milliseconds after the
 * previous one started. Subclasses supply the title, the job factory and the recognition test. A
 * stop flag halts rescheduling without cancelling anything already queued. init, run after bean
 * construction, installs the exception handler and starts the processor.
 */
package jetbrains.youtrack.notifications.durability

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.exodus.core.execution.Job

import mu.KLoggable

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

import kotlin.math.max

abstract class DurabilityJobProcessor(key: String) : BeanContainerAwareSingleThreadDelegatingJobProcessor(key) {

    companion object : KLoggable {
        override val logger = logger()
        private const val DEFAULT_TIMEOUT = 90_000L
    }

    /**
     * The setter logs the old and new values; a change only affects jobs scheduled afterwards, not
     * one already queued.
     */
    open var timeout = DEFAULT_TIMEOUT
        set(value) {
            val old = field
            field = value
            logger.info { "$title timeout was changed: $old -> $field" }
        }

    abstract val title: String

    /**
     * This flag only blocks scheduling, so a job already queued still runs and the chain ends at
     * its queueNext call.
     */
    private var stoppedDurability: Boolean = false

    abstract fun createDurabilityJob(id: Long): DurabilityJob

    abstract fun isApplicable(oldJob: Job): Boolean

    @PostConstruct
    fun init() {
        exceptionHandler = DurabilityExceptionHandler()
        start()
    }

    @PreDestroy
    override fun finish() {
        super.finish()
    }

    override fun afterProcessingJob(job: Job) {
        // Only matching jobs continue the chain, so other jobs run by this processor spawn no
        // extra durability jobs.
        if (isApplicable(job)) {
            queueNext(job)
        }
        super.afterProcessingJob(job)
    }

    open fun queueNext(oldJob: Job? = null) {
        if (isStopped) {
            logger.info { "$title is stopped, next durable job was not scheduled" }
            return
        }
        // Example: the old job started at 1000, timeout is 90000 and now is 5000, so the next job
        // is queued in 86000 ms. If a job ran longer than timeout, the delay clamps to 0. With no
        // old job, the delay equals timeout.
        val now = System.currentTimeMillis()
        val lastStartAt = oldJob?.startedAt ?: now
        val nextStartAt = lastStartAt + timeout
        val nextStartIn = max(nextStartAt - now, 0L)

        // The new job's id is the current time in milliseconds.
        queueIn(createDurabilityJob(now), nextStartIn)

        logger.debug {
            val nextStartAtStr = if (nextStartIn == 0L) "~$now" else "$nextStartAt"
            title + " scheduled next job to run in $nextStartIn millis, at $nextStartAtStr"
        }
    }

    val isStopped: Boolean
        get() = stoppedDurability

    fun stopDurability(reason: String) {
        if (!stoppedDurability) {
            stoppedDurability = true
            logger.info { "$title was stopped due to $reason" }
        }
    }

    fun startDurability() {
        if (stoppedDurability) {
            stoppedDurability = false
            if (currentJob == null && pendingTimedJobs() == 0) {
                // nothing is running or waiting, so the chain has to be restarted here
                queueNext()
            }
            logger.info { "$title was started" }
        }
    }
}
