/*
 * Builds fixtures for tests of the notification analysis: an application context scanning the
 * "jetbrains" and "webr" packages, and helpers that create issues, watched tags, saved searches,
 * duplicate links and comments. Tests make their changes through change, which runs them as a user
 * so that they become analysed events. They then call awaitAnalysis and read the stored
 * notifications back with notifications. User logins carry the world's prefix, and notifications
 * strips it again when grouping by recipient.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.TestWorld
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueLink
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdSearchRequest
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.XdWatchRule
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.fail
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/** The module in the stand-in host, and a project of its own for each test's issues and users. */
class AnalysisWorld : TestWorld("t") {
    /**
     * The context scans when the world is constructed, so each test class that keeps one world
     * shares one context across its tests.
     */
    override val context = AnnotationConfigApplicationContext("jetbrains", "webr")

    /** Runs [block] in a transaction made by [user]: its changes of issues are events handed to the analysis. */
    fun <T> change(user: XdUser, block: () -> T): T = asUser(user, block)

    /**
     * Numbers issues 1, 2, … through the shared issues counter, so no two issues of one world
     * share a number.
     */
    fun issue(reporter: XdUser): XdIssue = tx {
        XdIssue.new { project = this@AnalysisWorld.project; numberInProject = ++issues; this.reporter = reporter; summary = "Crash"; created = 1 }
    }

    fun tag(owner: XdUser, name: String, vararg types: RuleType): XdIssueTag = tx {
        XdIssueTag.new { this.name = name; this.owner = owner }.also { watch(owner, it, *types) }
    }

    fun savedSearch(owner: XdUser, query: String, vararg types: RuleType): XdSavedQuery = tx {
        val request = XdSearchRequest.new { this.owner = owner }
        owner.entity.setLink("searchRequest", request.entity)
        XdSavedQuery.new { name = "Search of ${owner.login}"; this.owner = owner; this.query = query; searchRequest = request }
            .also { watch(owner, it, *types) }
    }

    private fun watch(owner: XdUser, folder: XdWatchFolder, vararg types: RuleType) {
        // Ors the rule masks together; for example, masks 1 and 4 would give 5, and no types give
        // a mask of 0.
        XdWatchRule.new { this.owner = owner; mask = types.fold(0) { acc, type -> acc or type.mask }; watchFolder = folder }
    }

    /** [duplicate] duplicates [root]. */
    fun duplicate(duplicate: XdIssue, root: XdIssue) = tx {
        // Both directions are stored, and each link points at the other issue with its own role.
        duplicate.links.add(XdIssueLink.new { role = "duplicates"; target = root })
        root.links.add(XdIssueLink.new { role = "is duplicated by"; target = duplicate })
    }

    /**
     * Opens no transaction of its own, so it must be called inside tx or change.
     */
    fun comment(issue: XdIssue, author: XdUser, text: String): XdIssueComment =
        XdIssueComment.new { this.issue = issue; this.author = author; this.text = text }.also { issue.comments.add(it) }

    /** Waits until the analyzer threads have nothing left to do. */
    fun awaitAnalysis() {
        val processor = context.getBean("notifyingAnalyzerJobProcessor") as JobProcessor
        repeat(400) {
            // Idle means no queued job and none running; 400 checks 25 ms apart give up after
            // about 10 seconds.
            if (processor.getPendingJobs().none() && processor.currentJob == null) return
            Thread.sleep(25)
        }
        fail<Unit>("The analysis did not end")
    }

    /** The stored notifications of [issue] by recipient login, without the test's prefix. */
    fun notifications(issue: XdIssue): Map<String, List<XdUserNotification>> = tx {
        // Loads every stored user notification and filters by issue in memory, so a recipient with
        // no notification has no key in the map.
        XdUserNotification.all().asSequence().filter { it.issue == issue }.toList()
            .groupBy { it.recipient.login.removePrefix(prefix) }
    }
}
