/*
 * Checks which watch rules lead to a notification. A rule fires only for the kinds of change in
 * its mask, and a saved search only for issues its query matches for its owner. Tag and untag
 * rules fire only for their own tag, and mentions count only in new comments. The last test checks
 * that a watcher who loses read access in the change still gets one notification, marked PERMITTED
 * and carrying no events.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.core.watchFolder.RuleType.NOTIFY_ON_ISSUE_UPDATE
import jetbrains.youtrack.core.watchFolder.RuleType.NOTIFY_ON_TAG
import jetbrains.youtrack.core.watchFolder.RuleType.NOTIFY_ON_UNTAG
import jetbrains.youtrack.core.watchFolder.RuleType.NOTIFY_ON_VOTE
import org.junit.jupiter.api.AfterAll
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.issueChangeNotificationProperty
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ReasonRulesTest {
    private val world = AnalysisWorld()

    @AfterAll
    fun close() = world.close()

    @Test
    fun `watch rules notify of the kinds of change they name, saved searches of the issues they match`() = with(world) {
        val author = user("author")
        val reporter = user("reporter")
        val issue = issue(reporter)
        tx {
            // voteWatcher watches votes only, so the summary edit must not reach them.
            issue.tags.add(tag(user("voteWatcher"), "Votes", NOTIFY_ON_VOTE))
            issue.tags.add(tag(user("updateWatcher"), "Team", NOTIFY_ON_ISSUE_UPDATE))
        }
        // This query names a project other than the world's, so it matches none of its issues.
        savedSearch(user("otherProject"), "project: NOPE", NOTIFY_ON_ISSUE_UPDATE)
        // "reported by: me" is evaluated for the search's owner, so it matches for reporter but
        // not for notReporter.
        savedSearch(reporter, "reported by: me", NOTIFY_ON_ISSUE_UPDATE)
        savedSearch(user("notReporter"), "reported by: me", NOTIFY_ON_ISSUE_UPDATE)

        change(author) { issue.summary = "Renamed" }
        awaitAnalysis()

        assertEquals(setOf("updateWatcher", "reporter"), notifications(issue).keys)
    }

    @Test
    fun `tag and untag rules notify when their tag is added or removed`() = with(world) {
        val author = user("author")
        val issue = issue(author)
        val old = tag(user("untagWatcher"), "Old", NOTIFY_ON_UNTAG)
        val new = tag(user("tagWatcher"), "New", NOTIFY_ON_TAG)
        // "Other" is never added or removed, so its watcher stays out even though both rule types
        // are set.
        tag(user("otherTagWatcher"), "Other", NOTIFY_ON_TAG, NOTIFY_ON_UNTAG)
        tx { issue.tags.add(old) }

        change(author) {
            issue.tags.remove(old)
            issue.tags.add(new)
        }
        awaitAnalysis()

        assertEquals(setOf("untagWatcher", "tagWatcher"), notifications(issue).keys)
    }

    @Test
    fun `a mention counts in a new comment, not in an edited one`() = with(world) {
        val author = user("author")
        val editMentioned = user("editMentioned")
        val newMentioned = user("newMentioned")
        val issue = issue(author)
        // The comment is created before change, so only the later edit of its text is part of the
        // analysed event.
        val comment = tx { comment(issue, author, "Hello") }

        change(author) {
            comment.text = "Hello @${editMentioned.login}"
            comment(issue, author, "See @${newMentioned.login}")
        }
        awaitAnalysis()

        // editMentioned is absent because the mention was added by an edit, and author is absent
        // as the one making the change.
        assertEquals(setOf("newMentioned"), notifications(issue).keys)
    }

    @Test
    fun `a watcher who can no longer read the issue is told it was hidden, without the changes`() = with(world) {
        val author = user("author")
        val watcher = user("watcher")
        val issue = issue(author)
        tx { issue.tags.add(tag(watcher, "Team", NOTIFY_ON_ISSUE_UPDATE)) }

        change(author) {
            issue.summary = "Secret"
            // Adding a permitted user in the same change takes read access away from the watcher.
            issue.permittedUsers.add(author)
        }
        awaitAnalysis()

        tx {
            val change = notificationsDataMapper.read(notifications(issue).getValue("watcher").single())[issueChangeNotificationProperty]!!
            assertTrue(change.hasEvent("PERMITTED"))
            // The summary edit is not passed on to the watcher; only the PERMITTED marker remains.
            assertEquals(emptyList<Any>(), change.events.toList())
        }
    }
}
