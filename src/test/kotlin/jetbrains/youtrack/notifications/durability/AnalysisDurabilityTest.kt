/*
 * Checks that merge analysis survives a stop, using JMX audit beans to see its state. The first
 * test starts a host without HostStart and records an issue change that is kept from analysis. It
 * registers the change's event as a started merge and closes the host. A second, normally started
 * host must then deliver the notification, move the last analysed event past it and drop the lock.
 * The second test checks that the audit lists a registered merge begin and that
 * `releaseLockedEvents` clears it.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.youtrack.event.persistent.getRealEventsDirect
import jetbrains.youtrack.notifications.durability.OpsWorld.Companion.jmxCall
import jetbrains.youtrack.notifications.durability.OpsWorld.Companion.jmxGet
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnalysisDurabilityTest {
    /**
     * The attribute is one string of local ids separated by ", ". Callers therefore compare
     * against `localId.toString()`.
     */
    private fun lockedBegins() = (jmxGet("NotificationDurabilityAudit", "StartedMergeBeginIds") as String).split(", ")

    @Test
    fun `a merge whose analysis had not ended before a stop is analysed after the next start`() {
        // Without HostStart, start-time recovery does not run in this first host.
        val before = OpsWorld(hostStart = false)
        val author = before.user("author")
        val watcher = before.user("watcher")
        val issue = before.watchedIssue(author, watcher)
        // The durability record is read in its own transaction before any change happens.
        before.tx { XdNotificationDurability.get() }
        // `analysed = false` makes the rule engine ignore this thread, so the change is stored as
        // an event that nothing analyses.
        before.change(author, analysed = false) { issue.summary = "Crash on start" }
        // Registering the first real event as a merge start leaves it in the state of an analysis
        // that began but never ended.
        val event = before.tx { issue.getRealEventsDirect().toList().first().also { XdNotificationDurability.get().registerMergeStart(it) } }
        before.close()

        OpsWorld().use { after ->
            after.await("the watcher's notification") {
                after.tx { XdUserNotification.all().asSequence().any { it.issue == issue && it.recipient == watcher } }
            }
            after.await("the epoch past the analysed event") {
                // `LastAnalyzedEvent` is a Long. Reaching the event's local id means the restarted
                // host analysed at least up to it.
                jmxGet("NotificationAnalysisDurabilityAudit", "LastAnalyzedEvent") as Long >= event.entityId.localId
            }
            assertFalse(event.entityId.localId.toString() in lockedBegins())
        }
    }

    @Test
    fun `the merge lock audit shows a locked merge begin and releases it`() {
        OpsWorld().use { world ->
            val author = world.user("author")
            val issue = world.watchedIssue(author)
            // The same unanalysed change and merge registration as above, in one running host, so
            // that the lock stays visible.
            world.change(author, analysed = false) { issue.summary = "Crash on exit" }
            val event = world.tx { issue.getRealEventsDirect().toList().first().also { XdNotificationDurability.get().registerMergeStart(it) } }

            assertTrue(event.entityId.localId.toString() in lockedBegins())
            jmxCall("NotificationDurabilityAudit", "releaseLockedEvents")
            assertFalse(event.entityId.localId.toString() in lockedBegins())
        }
    }
}
