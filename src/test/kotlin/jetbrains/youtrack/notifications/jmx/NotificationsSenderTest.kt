/*
 * Calls the `NotificationsSender` JMX operations through `OpsWorld.jmxCall`. `findChanges` lists
 * the issue changes in a period, given either as millisecond numbers or as minute-precision date
 * strings. `resendChanges` queues a period's changes for analysis again. The change is made with
 * `analysed = false`, so the watcher's notification awaited at the end can only come from the
 * resend.
 */
package jetbrains.youtrack.notifications.jmx

import jetbrains.youtrack.notifications.durability.OpsWorld
import jetbrains.youtrack.notifications.durability.OpsWorld.Companion.jmxCall
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import kotlinx.dnq.query.asSequence
import org.joda.time.format.DateTimeFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NotificationsSenderTest {
    @Test
    fun `findChanges lists the issue changes of a period and resendChanges analyses them again`() {
        OpsWorld().use { world ->
            val author = world.user("author")
            val watcher = world.user("watcher")
            val issue = world.watchedIssue(author, watcher)
            // `from` and `to` bracket the change's timestamp, so the millisecond period contains
            // exactly this change.
            val from = System.currentTimeMillis()
            world.change(author, analysed = false) { issue.summary = "Crash on start" }
            val to = System.currentTimeMillis()
            val name = world.tx { author.visibleName }

            @Suppress("UNCHECKED_CAST")
            fun changes(vararg period: Any) = jmxCall("NotificationsSender", "findChanges", *period, true) as Collection<Map<String, Any>>
            assertEquals(listOf(name), changes(from, to).map { it["author"] })
            val minutes = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm")
            // Minute strings drop the seconds, so `to` is pushed one minute on. For example, a
            // change at 10:15:42 gives the period "10:15" to "10:16". Other changes in the same
            // minutes may be listed, so only membership is checked.
            assertTrue(name in changes(minutes.print(from), minutes.print(to + 60_000)).map { it["author"] })

            // A period of the first millisecond of the epoch holds no changes, which gives this
            // exact message.
            assertEquals("No changes found!", jmxCall("NotificationsSender", "resendChanges", 0L, 1L))
            // Only the prefix is checked, because the queue size after adding depends on other
            // work in the processor.
            assertTrue((jmxCall("NotificationsSender", "resendChanges", from, to) as String).startsWith("Added 1 jobs to AnalyzeJobProcessor, new size is "))
            world.await("the watcher's notification") {
                world.tx { XdUserNotification.all().asSequence().any { it.issue == issue && it.recipient == watcher } }
            }
        }
    }
}
