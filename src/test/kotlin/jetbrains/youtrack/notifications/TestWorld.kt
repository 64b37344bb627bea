package jetbrains.youtrack.notifications

import java.util.UUID
import jetbrains.charisma.main.principalManager
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.PermissionGrants
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdWatchRule
import org.junit.jupiter.api.Assertions.fail
import org.springframework.context.ConfigurableApplicationContext

/** The module in the stand-in host ([context]), with a project, users and issues of each test's own (names start with [prefix]). */
abstract class TestWorld(prefixLetter: String) : AutoCloseable {
    abstract val context: ConfigurableApplicationContext
    val prefix = prefixLetter + UUID.randomUUID().toString().take(6)
    val project: XdProject by lazy { tx { XdProject.new { name = prefix; shortName = prefix.uppercase() } } }
    protected var issues = 0L

    override fun close() = context.close()

    fun <T> tx(block: () -> T): T = DnqUtils.getTransientStore().transactional { block() }

    fun user(login: String, init: XdUser.() -> Unit = {}): XdUser = tx {
        XdUser.new { this.login = prefix + login; email = "$prefix$login@example.com"; init() }
            .also { PermissionGrants.grant(it.entity, Permission.READ_ISSUE) }
    }

    /** Runs [block] in a transaction with [user] logged in: its changes of issues are events handed to the analysis. */
    fun <T> asUser(user: XdUser?, block: () -> T): T {
        user?.let { principalManager.setTemporaryServerPrincipal(it.entity) }
        try {
            return tx(block)
        } finally {
            user?.let { principalManager.unsetTemporaryServerPrincipal() }
        }
    }

    /** An issue of [reporter]'s that each of [watchers] watches by a tag of their own. */
    fun watchedIssue(reporter: XdUser, vararg watchers: XdUser): XdIssue = tx {
        XdIssue.new { project = this@TestWorld.project; numberInProject = ++issues; this.reporter = reporter; summary = "Crash"; created = 1 }
            .also { issue ->
                watchers.forEach { watcher ->
                    val tag = XdIssueTag.new { name = "Team"; owner = watcher }
                    XdWatchRule.new { owner = watcher; mask = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask; watchFolder = tag }
                    issue.tags.add(tag)
                }
            }
    }

    /** The first non-null answer of [value], asked again and again for up to 15 seconds. */
    fun <T : Any> awaitValue(what: String, value: () -> T?): T {
        repeat(300) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        return fail("Waited in vain for $what")
    }
}
