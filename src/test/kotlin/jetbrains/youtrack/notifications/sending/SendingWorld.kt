package jetbrains.youtrack.notifications.sending

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import java.util.UUID
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeMessage
import jetbrains.charisma.main.RecordingJabberService
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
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

/** The started example host with GreenMail as its SMTP server, and store helpers for the sending tests. */
class SendingWorld : AutoCloseable {
    val mail: GreenMail = GreenMail(ServerSetupTest.SMTP.dynamicPort()).apply { start() }
    private val settings = mapOf(
        "jetbrains.youtrack.smtp.port" to mail.smtp.port.toString(),
        "jetbrains.youtrack.notification.sending.timeout" to "200",
        "jetbrains.youtrack.notificationjobprocessor.timeout" to "100"
    ).onEach { (key, value) -> System.setProperty(key, value) }
    val context: ConfigurableApplicationContext = example.startContext().also { HostStart.start(it) }
    val jabber = context.getBean("jabberService") as RecordingJabberService
    private val prefix = "s" + UUID.randomUUID().toString().take(6)
    private var issues = 0L
    val project: XdProject = tx { XdProject.new { name = prefix; shortName = prefix.uppercase() } }

    init {
        tx { xdNotificationsConfig.apply { enableSmtp = true; enableJabber = true; enablePersistentNotifications = true } }
    }

    override fun close() {
        context.close()
        mail.stop()
        settings.keys.forEach { System.clearProperty(it) }
    }

    fun <T> tx(block: () -> T): T = DnqUtils.getTransientStore().transactional { block() }

    fun user(login: String, init: XdUser.() -> Unit = {}): XdUser = tx {
        XdUser.new { this.login = prefix + login; email = "$prefix$login@example.com"; init() }
            .also { PermissionGrants.grant(it.entity, Permission.READ_ISSUE) }
    }

    /** An issue of [reporter]'s that each of [watchers] watches by a tag of their own. */
    fun watchedIssue(reporter: XdUser, vararg watchers: XdUser): XdIssue = tx {
        XdIssue.new { project = this@SendingWorld.project; numberInProject = ++issues; this.reporter = reporter; summary = "Crash"; created = 1 }
            .also { issue ->
                watchers.forEach { watcher ->
                    val tag = XdIssueTag.new { name = "Team"; owner = watcher }
                    XdWatchRule.new { owner = watcher; mask = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask; watchFolder = tag }
                    issue.tags.add(tag)
                }
            }
    }

    /** Runs [block] in a transaction with [user] logged in (a change of an issue then goes to the analysis). */
    fun <T> asUser(user: XdUser?, block: () -> T): T {
        user?.let { principalManager.setTemporaryServerPrincipal(it.entity) }
        try {
            return tx(block)
        } finally {
            user?.let { principalManager.unsetTemporaryServerPrincipal() }
        }
    }

    fun address(user: XdUser): String = tx { user.email!! }

    /** The mails delivered to the mailbox of [address], oldest first. */
    fun mailsTo(address: String): List<MimeMessage> {
        val user = mail.userManager.getUserByEmail(address) ?: return emptyList()
        return mail.managers.imapHostManager.getInbox(user).messages.map { it.mimeMessage }
    }

    /** Waits until [address] has received [count] mails and returns them. */
    fun awaitMails(address: String, count: Int = 1): List<MimeMessage> =
        awaitValue("$count mail(s) to $address") { mailsTo(address).takeIf { it.size >= count } }

    /** The first non-null answer of [value], asked again and again for up to 15 seconds. */
    fun <T : Any> awaitValue(what: String, value: () -> T?): T {
        repeat(300) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        return fail("Waited in vain for $what")
    }

    companion object {
        /** The content types of the message's leaf parts, e.g. [text/plain, text/html]. */
        fun leafTypes(part: Part): List<String> {
            val content = part.content
            return if (content is Multipart) (0 until content.count).flatMap { leafTypes(content.getBodyPart(it)) }
            else listOf(part.contentType.substringBefore(';').trim().lowercase())
        }

        fun header(message: MimeMessage, name: String): String? = message.getHeader(name, null)
    }
}
