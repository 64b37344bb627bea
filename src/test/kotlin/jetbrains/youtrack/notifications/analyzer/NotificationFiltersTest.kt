/*
 * Checks which watchers are left out: a banned user, one whose email is blocked and one who muted
 * the issue get nothing. The author also gets nothing for their own change, even though they watch
 * the issue. A muted user still gets the comment that mentions them, and a watcher with
 * notifyMeOnMychanges set gets their own comment.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.core.watchFolder.RuleType.NOTIFY_ON_COMMENT_POST
import jetbrains.youtrack.core.watchFolder.RuleType.NOTIFY_ON_ISSUE_UPDATE
import jetbrains.youtrack.persistent.profile
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NotificationFiltersTest {
    private val world = AnalysisWorld()

    @AfterAll
    fun close() = world.close()

    @Test
    fun `banned, blocked and muted watchers and the author are left out unless mentioned or asking for own changes`() = with(world) {
        val author = user("author")
        val selfWatcher = user("selfWatcher")
        val watchers = listOf("plain", "banned", "blocked", "muted", "mutedMentioned").associateWith { user(it) }
        val issue = issue(author)
        tx {
            // Each of the five users watches the issue by their own "Team" tag, for updates and
            // for comments.
            watchers.values.forEach { issue.tags.add(tag(it, "Team", NOTIFY_ON_ISSUE_UPDATE, NOTIFY_ON_COMMENT_POST)) }
            issue.tags.add(tag(author, "Mine", NOTIFY_ON_ISSUE_UPDATE))
            issue.tags.add(tag(selfWatcher, "Mine", NOTIFY_ON_ISSUE_UPDATE, NOTIFY_ON_COMMENT_POST))
            // With this flag set, selfWatcher hears of their own comment, while author, without
            // it, gets nothing for the rename.
            selfWatcher.profile.notifyMeOnMychanges = true
            watchers.getValue("banned").banned = true
            watchers.getValue("blocked").profile.emailBlocked = true
            watchers.getValue("muted").profile.mutedThreads.add(issue)
            watchers.getValue("mutedMentioned").profile.mutedThreads.add(issue)
        }

        change(author) { issue.summary = "Renamed" }
        // A separate transaction from the rename, so it counts as a second change for watchers of
        // both kinds.
        change(selfWatcher) { comment(issue, selfWatcher, "Ping @${watchers.getValue("mutedMentioned").login}") }
        awaitAnalysis()

        val notifications = notifications(issue)
        // author is absent although watching by the "Mine" tag, because the only change they would
        // hear of is their own.
        assertEquals(setOf("plain", "mutedMentioned", "selfWatcher"), notifications.keys)
        // the muted user hears of the comment naming them only, the others of both changes
        assertEquals(1, notifications.getValue("mutedMentioned").size)
        assertEquals(2, notifications.getValue("plain").size)
        assertEquals(2, notifications.getValue("selfWatcher").size)
    }
}
