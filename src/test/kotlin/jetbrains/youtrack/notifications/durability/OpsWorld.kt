package jetbrains.youtrack.notifications.durability

import java.lang.management.ManagementFactory
import java.util.UUID
import javax.management.ObjectName
import jetbrains.charisma.main.principalManager
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.PermissionGrants
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.scheduling.HostStart
import org.junit.jupiter.api.Assertions.fail
import org.springframework.context.ConfigurableApplicationContext

/** One run of the example host, started as the host starts it (HostStart), and store helpers for the ops tests. */
class OpsWorld(hostStart: Boolean = true) : AutoCloseable {
    val context: ConfigurableApplicationContext = example.startContext().also { if (hostStart) HostStart.start(it) }
    private val prefix = "o" + UUID.randomUUID().toString().take(6)
    private val project by lazy { tx { XdProject.new { name = prefix; shortName = prefix.uppercase() } } }
    private var issues = 0L

    override fun close() = context.close()

    fun <T> tx(block: () -> T): T = DnqUtils.getTransientStore().transactional { block() }

    fun user(login: String): XdUser = tx {
        XdUser.new { this.login = prefix + login; email = "$prefix$login@example.com" }
            .also { PermissionGrants.grant(it.entity, Permission.READ_ISSUE) }
    }

    /** An issue of [reporter]'s that each of [watchers] watches by a tag of their own. */
    fun watchedIssue(reporter: XdUser, vararg watchers: XdUser): XdIssue = tx {
        XdIssue.new { project = this@OpsWorld.project; numberInProject = ++issues; this.reporter = reporter; summary = "Crash"; created = 1 }
            .also { issue ->
                watchers.forEach { watcher ->
                    val tag = XdIssueTag.new { name = "Team"; owner = watcher }
                    XdWatchRule.new { owner = watcher; mask = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask; watchFolder = tag }
                    issue.tags.add(tag)
                }
            }
    }

    /** Runs [block] in a transaction made by [user], so its issue changes are events; [analysed] false keeps them from the analysis. */
    fun <T> change(user: XdUser, analysed: Boolean = true, block: () -> T): T {
        val ruleEngine = context.getBean("ruleEngine") as RuleEngine
        principalManager.setTemporaryServerPrincipal(user.entity)
        if (!analysed) ruleEngine.addIgnoreThread()
        try {
            return tx(block)
        } finally {
            ruleEngine.removeIgnoreThread()
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    fun await(what: String, condition: () -> Boolean) {
        awaitValue(what) { condition().takeIf { it } }
    }

    /** The first non-null answer of [value], asked again and again for up to 15 seconds. */
    fun <T : Any> awaitValue(what: String, value: () -> T?): T {
        repeat(300) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        return fail("Waited in vain for $what")
    }

    companion object {
        private val server = ManagementFactory.getPlatformMBeanServer()

        fun mbean(name: String) = ObjectName("jetbrains.youtrack.notifications.jmx:name=$name,*").let { server.queryNames(it, null).single() }

        fun jmxGet(name: String, attribute: String): Any? = server.getAttribute(mbean(name), attribute)

        fun jmxCall(name: String, operation: String, vararg args: Any): Any? =
            server.invoke(mbean(name), operation, args, args.map { if (it is Boolean) "boolean" else if (it is Long) "long" else it.javaClass.name }.toTypedArray())
    }
}
