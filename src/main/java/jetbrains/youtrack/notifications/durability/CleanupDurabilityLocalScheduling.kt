/*
 * Once a day, at a minute and hour picked at random, this checks whether the first started merge
 * begin in the notification durability store is older than one day, while the durability feature
 * flag is enabled. If it is, a job is queued on the autowired cleanup processor. In its own
 * transient-store transaction, that job releases the direct event merge that starts at this event.
 * If no such merge is found, it removes the event from the started merge begins. The rule engine
 * ignores the job thread while the job runs.
 */
package jetbrains.youtrack.notifications.durability

import java.util.concurrent.TimeUnit
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.main.domainName
import jetbrains.charisma.persistent.CharismaJob
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.event.merge.getDirectEventMerges
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.getDebugInfo
import jetbrains.youtrack.event.rollback.getEventDebugInfo
import jetbrains.youtrack.notifications.analyzer.notificationDurabilityFeatureFlag
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.scheduling.LocalCronScheduling
import kotlinx.dnq.query.firstOrNull
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped @Service("cleanupDurabilityLocalScheduling")
class CleanupDurabilityLocalScheduling : LocalCronScheduling() {
    @Autowired
    private lateinit var cleanupJobProcessor: JobProcessor

    // Once a day at a random minute and hour
    override val cron: String by lazy {
        "0 ${(Math.random() * 60).toInt()} ${(Math.random() * 24).toInt()} * * ?"
    }

    /**
     * Cron-triggered runs queue the job with the source name "quartz", which appears only in the
     * job name and log lines.
     */
    override fun execute() {
        schedule("quartz")
    }

    private val notificationDurability: XdNotificationDurability
        get() = XdNotificationDurability.get()

    /**
     * Only this first entry is examined, so one job run clears at most one locked event.
     */
    private fun findFirstLockedEvent(): XdRealEvent? = notificationDurability.startedMergeBegins.firstOrNull()

    /**
     * For example, an event stamped 25 hours ago gives 90,000,000 ms, which is more than
     * 86,400,000 ms, so the event is obsolete.
     */
    private fun XdRealEvent.isObsolete() = System.currentTimeMillis() - timestamp > RETENTION_MILLIS

    /**
     * Never schedules while the durability feature flag is disabled; with no locked event it
     * returns false.
     */
    override fun shouldSchedule(): Boolean = DnqUtils.getTransientStore().transactional {
        when {
            !notificationDurabilityFeatureFlag.isEnabled -> false
            else -> findFirstLockedEvent()?.isObsolete() ?: false
        }
    }

    /**
     * This is public so callers can queue a cleanup under their own source label; it does not
     * check shouldSchedule.
     */
    fun schedule(sourceName: String) {
        cleanupJobProcessor.queue(createCleanupJob(domainName, sourceName))
        logger.debug { "Queued durability cleanup job [$sourceName:$domainName]" }
    }

    private fun createCleanupJob(domainName: String, sourceName: String): Job {
        return object : CharismaJob(domainName) {
            private val jobName: String
                get() = "Durability cleanup job [$sourceName:$domainName]"

            private fun EventMerge.getMergeDebugInfo(): String {
                return "[${firstEvent.getDebugInfo()}]#[${lastEvent.getDebugInfo()}]"
            }

            override fun execute() {
                // The finally block removes the thread again, so it does not stay ignored if the
                // transaction throws.
                ruleEngine.addIgnoreThread()
                try {
                    logger.debug { "$jobName started" }

                    DnqUtils.getTransientStore().transactional {
                        // The event is looked up again here because it may have been released or
                        // replaced since shouldSchedule ran. If it is not obsolete now, the job
                        // does nothing and logs nothing.
                        val event = findFirstLockedEvent()
                        when {
                            event != null -> {
                                if (event.isObsolete()) {
                                    // Uses Long.MAX_VALUE as the upper bound and takes the first
                                    // merge found for this event's issue, local id and author.
                                    val merge = getDirectEventMerges(event.issue, event.entityId.localId, Long.MAX_VALUE, event.author)
                                            .firstOrNull()
                                    when {
                                        merge != null -> {
                                            notificationDurability.releaseMerge(merge)
                                            logger.info { "$jobName released event group: ${merge.getMergeDebugInfo()}" }
                                        }

                                        else -> {
                                            // With no merge to release, the stale event is simply
                                            // removed from the started merge begins.
                                            notificationDurability.startedMergeBegins.remove(event)
                                            logger.info { "$jobName cleared locked event: ${event.getEventDebugInfo()}" }
                                        }
                                    }
                                }
                            }
                            else -> logger.info { "$jobName did not clean up locked event, durability is clean" }
                        }
                    }
                } finally {
                    logger.debug { "$jobName finished" }
                    ruleEngine.removeIgnoreThread()
                }
            }
        }
    }

    companion object : KLogging() {
        /**
         * One day, which is 86,400,000 ms.
         */
        private val RETENTION_MILLIS = TimeUnit.DAYS.toMillis(1)
    }
}
