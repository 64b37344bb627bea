package jetbrains.youtrack.notifications.controller

import jetbrains.charisma.main.principalManager
import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.PermissionGrants
import jetbrains.youtrack.persistent.XdIssue
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.util.UUID

/** The module in the stand-in host, with a project, users and issues of each test's own. */
class RenderWorld : AutoCloseable {
    val context = AnnotationConfigApplicationContext("jetbrains", "webr")
    val prefix = "r" + UUID.randomUUID().toString().take(6)
    private var issues = 0L

    val project: XdProject = tx { XdProject.new { name = prefix; shortName = prefix.uppercase() } }

    override fun close() = context.close()

    inline fun <reified T> bean(name: String): T = context.getBean(name) as T

    fun <T> tx(block: () -> T): T = InMemoryEntityStore.default.transactional { block() }

    /** Runs [block] in a transaction for [user]: its changes of issues are recorded as events. */
    fun <T> asUser(user: XdUser, block: () -> T): T {
        principalManager.setTemporaryServerPrincipal(user.entity)
        try {
            return tx(block)
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    fun user(login: String): XdUser = tx {
        XdUser.new { this.login = "$prefix$login"; fullName = "User $login"; email = "$prefix$login@example.com" }
            .also { PermissionGrants.grant(it.entity, Permission.READ_ISSUE) }
    }

    /** An issue reported by [reporter], its texts in Markdown. */
    fun issue(reporter: XdUser, summary: String, description: String): XdIssue = asUser(reporter) {
        XdIssue.new {
            project = this@RenderWorld.project; numberInProject = ++issues; this.reporter = reporter
            this.summary = summary; this.description = description; usesMarkdown = true; created = System.currentTimeMillis()
        }
    }
}
