/*
 * Checks the two cleanup jobs, each run once with `fire()`. One deletes stored user and open
 * notifications older than a week and keeps newer ones. The other releases a merge begin whose
 * event is more than a day old. Each test starts its own OpsWorld and waits for the outcome
 * instead of asserting it once.
 */
package jetbrains.youtrack.notifications.durability

import java.util.concurrent.TimeUnit
import jetbrains.youtrack.event.persistent.getRealEventsDirect
import jetbrains.youtrack.notifications.CleanupPersistedNotificationsScheduling
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test

class CleanupTest {
    /**
     * Epoch milliseconds for the given number of days before now.
     */
    private fun daysAgo(days: Long) = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)

    @Test
    fun `stored notifications older than a week are deleted`() {
        OpsWorld().use { world ->
            val user = world.user("recipient")
            val notifications = world.tx {
                // The list order is 8-day user, 8-day open, 6-day user, 6-day open, so the
                // expected storage flags are false, false, true, true.
                listOf(8L, 6L).flatMap { days ->
                    listOf(
                        XdUserNotification.new { recipient = user; timestamp = daysAgo(days) },
                        XdOpenNotification.new { fromEmail = "a@example.com"; toEmails = "b@example.com"; timestamp = daysAgo(days) })
                }
            }
            world.context.getBean(CleanupPersistedNotificationsScheduling::class.java).fire()

            fun stored() = world.tx { notifications.map { it in XdNotification.all() } }
            // Keeps checking until only the two 6-day-old notifications remain stored.
            world.await("the old notifications deleted") { stored() == listOf(false, false, true, true) }
        }
    }

    @Test
    fun `a merge begin locked for over a day is released`() {
        OpsWorld().use { world ->
            val author = world.user("author")
            val issue = world.watchedIssue(author)
            // Waits until the start-time analysis has left no merge begins, so that the lock seen
            // later can only be the one this test adds.
            world.await("the analysis at start") { world.tx { XdNotificationDurability.get().startedMergeBegins.isEmpty() } }
            world.change(author, analysed = false) { issue.summary = "Crash on start" }
            val event = world.tx {
                issue.getRealEventsDirect().toList().first().also {
                    // Moving the event 25 hours into the past puts its lock over the one-day
                    // limit.
                    it.timestamp = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)
                    XdNotificationDurability.get().registerMergeStart(it)
                }
            }
            world.context.getBean(CleanupDurabilityLocalScheduling::class.java).fire()

            world.await("the stale lock released") { world.tx { event !in XdNotificationDurability.get().startedMergeBegins } }
        }
    }
}
