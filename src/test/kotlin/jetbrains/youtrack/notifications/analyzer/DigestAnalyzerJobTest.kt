/*
 * Checks that one change of an issue, a summary edit plus a comment in the same transaction,
 * stores exactly one notification per reached user. The reached users are a tag watcher, a
 * saved-search watcher of comments, a mentioned user, and a user who watches a duplicate of the
 * issue with duplicate-cluster notifications on. The cluster watcher's notification has case
 * "cluster_digest", the others "issue_digest", and author is the sender of all of them.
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
class DigestAnalyzerJobTest {
    private val world = AnalysisWorld()

    @AfterAll
    fun close() = world.close()

    @Test
    fun `an issue change is stored once for each watcher, mentioned user and cluster watcher`() = with(world) {
        val author = user("author")
        val tagWatcher = user("tagWatcher")
        val searchWatcher = user("searchWatcher")
        val mentioned = user("mentioned")
        val clusterWatcher = user("clusterWatcher")
        val issue = issue(author)
        val duplicate = issue(author)
        duplicate(duplicate, issue)
        val team = tag(tagWatcher, "Team", NOTIFY_ON_ISSUE_UPDATE)
        savedSearch(searchWatcher, "project: ${project.shortName}", NOTIFY_ON_COMMENT_POST)
        val star = tag(clusterWatcher, "Star", NOTIFY_ON_ISSUE_UPDATE)
        tx {
            issue.tags.add(team)
            duplicate.tags.add(star)
            clusterWatcher.profile.enableDuplicateClusterNotifications = true
        }

        // Both edits go in one transaction, so each recipient is expected to get them in a single
        // notification.
        change(author) {
            issue.summary = "Crash on start"
            comment(issue, author, "Could you look, @${mentioned.login}?")
        }
        awaitAnalysis()

        val notifications = notifications(issue)
        assertEquals(setOf("tagWatcher", "searchWatcher", "mentioned", "clusterWatcher"), notifications.keys)
        // distinct collapses the list sizes, so the result is [1] only if every recipient got
        // exactly one notification.
        assertEquals(listOf(1), notifications.values.map { it.size }.distinct())
        tx {
            assertEquals("cluster_digest", notifications.getValue("clusterWatcher").single().caseName)
            assertEquals(setOf("issue_digest"), notifications.filterKeys { it != "clusterWatcher" }.values.map { it.single().caseName }.toSet())
            assertEquals(setOf(author), notifications.values.map { it.single().sender }.toSet())
        }
    }
}
