/*
 * Lets an operator list or re-queue merged issue change events whose timestamp lies in a given
 * window, through JMX operations. Each String overload parses its bounds with the shared formatter
 * and delegates to the millis overload of the same name. Both millis overloads query XdRealEvent
 * by timestamp range and group the events with groupByContainerAndMerge inside
 * transactionalInScope. findChanges turns each merge into a map of author, last timestamp and
 * debug info. resendChanges runs each merge through eventMergeAnalyzer and queues the resulting
 * jobs on the notifying job processor.
 */
package jetbrains.youtrack.notifications.jmx

import jetbrains.exodus.query.PropertyRange
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.merge.groupByContainerAndMerge
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.getDebugInfo
import jetbrains.youtrack.notifications.analyzer.EventMergeAdapter
import jetbrains.youtrack.notifications.analyzer.eventMergeAnalyzer
import jetbrains.youtrack.notifications.analyzer.getNotifyingAnalyzerJobProcessor

import jetbrains.charisma.main.size

import kotlinx.dnq.toXd
import kotlinx.dnq.query.query

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@LocalScoped
@ManagedResource
@Component("NotificationsSender")
open class SecretNotificationSender : ContainerAware {
    override val container: BeanContainer = WebLocalScope.getContainer()

    companion object {
        // Joda formatters are immutable and shared safely. No zone is set, so text is read in the
        // JVM default zone, and text that does not match the pattern makes parseMillis throw
        // IllegalArgumentException.
        private val formatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm")
    }

    @ManagedOperation(description = "Find issue changes, from and to should be formatted `yyyy-MM-dd HH:mm`")
    fun findChanges(from: String, to: String, sorted: Boolean): Collection<Map<String, Any>> {
        return findChanges(
                formatter.parseMillis(from),
                formatter.parseMillis(to),
                sorted
        )
    }

    @ManagedOperation(description = "Find issue changes. From and to are millis in UTC")
    fun findChanges(from: Long, to: Long, sorted: Boolean): Collection<Map<String, Any>> {
        return transactionalInScope {
            // Selects events whose "timestamp" property falls between from and to.
            val xdEvents = (XdRealEvent.query(PropertyRange("timestamp", from, to)))
            val merges = xdEvents.groupByContainerAndMerge()

            // Each merge becomes a map with the author's visible name, the merge's last timestamp
            // and debug info for each of its cumulative proxy events.
            val list = merges.map {
                mapOf(
                        "author" to (it.author.toXd<XdUser>().visibleName),
                        "timeStamp" to it.lastTimestamp,
                        "debugInfo" to it.cumulativeProxyEvents.map { it.getDebugInfo() }
                )
            }
            // Unsorted output keeps the order of the merges; sorted output is a new list in
            // ascending "timeStamp" order.
            if (!sorted)
                list
            else
                list.sortedBy { it["timeStamp"] as Long }
        }
    }

    @ManagedOperation(description = "Resend found changes.From and to from and to should be formatted `yyyy-MM-dd HH:mm`")
    fun resendChanges(from: String, to: String): String {
        return resendChanges(
                formatter.parseMillis(from),
                formatter.parseMillis(to)
        )
    }

    @ManagedOperation(description = "Resend found changes.From and to are millis in UTC")
    fun resendChanges(from: Long, to: Long): String {
        return transactionalInScope {
            val xdEvents = (XdRealEvent.query(PropertyRange("timestamp", from, to)))
            val merges = xdEvents.groupByContainerAndMerge()
            // An empty window returns a message without touching the analyzer or the job
            // processor.
            if (merges.isEmpty()){
                "No changes found!"
            }else {
                val analyzer = eventMergeAnalyzer
                // mapNotNull drops every merge for which the analyzer returns null, so jobs can be
                // fewer than merges.
                val jobs = merges.mapNotNull { analyzer.analyze(EventMergeAdapter(it)) }
                val jobProcessor = getNotifyingAnalyzerJobProcessor()
                val pendingJobs = jobProcessor.getPendingJobs()
                // Computed before queueing from the pending count plus the new jobs, for example 5
                // pending + 3 jobs = 8. It is not re-read from the processor afterwards.
                val newSize = pendingJobs.size + jobs.size
                for (job in jobs){
                    jobProcessor.queue(job)
                }
                "Added ${jobs.size} jobs to AnalyzeJobProcessor, new size is $newSize"
            }
        }
    }
}
