/*
 * Holds an event merge until every notification send job built from it is released, then hands the
 * merge to notification durability for release. register either releases the merge at once when
 * there are no jobs, or creates a monitor whose shared counter each job's release handler
 * decrements.
 */
package jetbrains.youtrack.notifications.durability

import java.util.concurrent.atomic.AtomicInteger
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.sending.NotificationJob
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import mu.KLogging

class MergeReleaseMonitor private constructor(private val merge: EventMerge) {
    private val dependencies: AtomicInteger = AtomicInteger(0)

    private fun acquire(parcel: List<NotificationJob>) {
        // The full count is added before any handler is attached, so a job released early cannot
        // drive the counter to zero while others are still being registered; for example, three
        // jobs set it to 3, and only the third release reaches 0.
        dependencies.addAndGet(parcel.size)
        parcel.forEach {
            // the merge is released once the last of its send jobs is released
            it.setReleaseHandler(object : SendJobReleaseHandler(this) {
                override fun release() {
                    if (dependencies.decrementAndGet() == 0) {
                        releaseMerge(merge)
                    }
                }
            })
        }
    }

    companion object : KLogging() {
        fun register(merge: EventMerge, parcel: List<NotificationJob>) {
            if (parcel.isNotEmpty()) {
                logger.debug { "Locked merge ${merge.toDebugInfo()} by ${parcel.size} send jobs" }
                MergeReleaseMonitor(merge).acquire(parcel)
            } else {
                logger.debug { "Skip merge ${merge.toDebugInfo()} - no send jobs" }
                releaseMerge(merge)
            }
        }

        private fun EventMerge.toDebugInfo() = let { merge ->
            val xdIssue: XdIssue = merge.issue.toXd()
            val issueId = if (xdIssue.isRemoved) "deleted" else xdIssue.idReadable
            "[${merge.id}:$issueId]"
        }

        private fun releaseMerge(merge: EventMerge) {
            XdNotificationDurability.get().releaseMerge(merge)
        }
    }
}
