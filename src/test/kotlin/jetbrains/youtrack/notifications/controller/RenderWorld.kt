package jetbrains.youtrack.notifications.controller

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.TestWorld
import jetbrains.youtrack.persistent.XdIssue
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/** The module in the stand-in host, with a project, users and issues of each test's own. */
class RenderWorld : TestWorld("r") {
    override val context = AnnotationConfigApplicationContext("jetbrains", "webr")

    inline fun <reified T> bean(name: String): T = context.getBean(name) as T

    fun user(login: String): XdUser = user(login) { fullName = "User $login" }

    /** An issue reported by [reporter], its texts in Markdown. */
    fun issue(reporter: XdUser, summary: String, description: String): XdIssue = asUser(reporter) {
        XdIssue.new {
            project = this@RenderWorld.project; numberInProject = ++issues; this.reporter = reporter
            this.summary = summary; this.description = description; usesMarkdown = true; created = System.currentTimeMillis()
        }
    }
}
