/*
 * Tests XdNotificationDurability, which tracks event merges under analysis through an epoch event
 * id, the started merge begins and the processed events. `events` creates real events on a fresh
 * issue. `registerMergeStart` marks them as in analysis and `release` finishes a merge of one
 * event. The epoch moves only over a run of released merges that has no started merge before it,
 * and `reset` jumps it past every event. Each step runs in its own transaction on the transient
 * store.
 */
package jetbrains.youtrack.notifications.persistence

import java.util.UUID
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.merge.EventMergeImpl
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.lastOrNull
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class XdNotificationDurabilityTest {
    /**
     * All reads and writes of entities and of the durability record happen inside this wrapper.
     */
    private fun <T> tx(block: () -> T): T = DnqUtils.getTransientStore().transactional { block() }

    private fun durability() = XdNotificationDurability.get()

    /**
     * Creates `count` summary-change events on a new issue with a random name. The tests rely on
     * the list order matching creation order, so the second element has a larger local id than the
     * first.
     */
    private fun events(count: Int): List<XdRealEvent> = tx {
        val name = "d" + UUID.randomUUID().toString().take(6)
        val author = XdUser.new { login = name }
        val issue = XdIssue.new { project = XdProject.new { this.name = name; shortName = name }; reporter = author }
        (1..count).map {
            XdRealEvent.new {
                timestamp = System.currentTimeMillis(); this.author = author; type = XdEventType.MODIFY_PROPERTY
                container = issue; target = issue.entity; memberName = "summary"
            }
        }
    }

    /**
     * Wraps the single event in a merge and reports it as finished.
     */
    private fun release(event: XdRealEvent) = tx { durability().releaseMerge(EventMergeImpl(listOf(SingleEvent(event)))) }

    @Test
    fun `the epoch moves over released merges but not past a merge still in analysis`() {
        // A reset first clears merges left by other tests, so the epoch read next is the starting
        // point.
        tx { durability().reset("test start") }
        val epoch = tx { durability().epochalEventId }
        val (first, second, third) = events(3)
        tx { listOf(first, second, third).forEach { durability().registerMergeStart(it) } }

        // The second merge is released while the first is still in analysis: the epoch cannot pass
        // the first, so the second is only kept as processed.
        release(second)
        tx {
            assertEquals(epoch, durability().epochalEventId)
            assertEquals(listOf(second), durability().processedEvents.toList())
        }

        // Once the first is released the epoch moves over both. For example, with epoch E and
        // events a < b < c, releasing b leaves E with [b] processed, and releasing a moves the
        // epoch to b, leaving [c] started and nothing processed.
        release(first)
        tx {
            assertEquals(second.entityId.localId, durability().epochalEventId)
            assertEquals(listOf(third), durability().startedMergeBegins.toList())
            assertEquals(emptyList<XdRealEvent>(), durability().processedEvents.toList())
        }
    }

    @Test
    fun `a reset skips every pending event and drops the locks`() {
        // One event stays in analysis while the other is released, so both lists hold an entry
        // before the reset.
        val (locked, released) = events(2)
        tx { durability().registerMergeStart(locked) }
        release(released)

        tx { durability().reset("test") }
        tx {
            // After a reset the epoch is the last real event in the store, and both lists are
            // emptied.
            assertEquals(XdRealEvent.all().lastOrNull()!!.entityId.localId, durability().epochalEventId)
            assertEquals(emptyList<XdRealEvent>(), durability().startedMergeBegins.toList())
            assertEquals(emptyList<XdRealEvent>(), durability().processedEvents.toList())
        }
    }
}
