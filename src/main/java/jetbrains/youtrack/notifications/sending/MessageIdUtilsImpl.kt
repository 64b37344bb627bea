/*
 * Generates Message-ID strings bound to the mail host and recognizes IDs of those shapes. System
 * and issue IDs embed the current time in milliseconds, so two calls in the same millisecond
 * return equal IDs. Root IDs embed the issue's readable ID instead.
 */
package jetbrains.youtrack.notifications.sending

import java.util.regex.Pattern
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.MessageIdUtils
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("messageIdUtils")
open class MessageIdUtilsImpl : MessageIdUtils {
    /**
     * The !! throws NullPointerException when no host is set, so every method here needs a
     * configured host.
     */
    private fun getHostName(): String = mailSender.host!!

    override fun generateSystemId(): String = "<System${System.currentTimeMillis()}@${getHostName()}>"

    override fun generateIssueId(): String = "<Issue${System.currentTimeMillis()}@${getHostName()}>"

    override fun generateRootId(nonHistoricalIssue: Entity): String {
        val issue = nonHistoricalIssue.toXd<XdIssue>()
        return "<${issue.idReadable}@${getHostName()}>"
    }

    override fun isYoutrackGeneratedMessageId(id: String): Boolean {
        // matches() requires the whole string to fit the pattern, and any text may follow the
        // host. For example, "PRJ-12@host>" matches, while "<PRJ-12@host>" does not, because of
        // its leading angle bracket.
        val p = Pattern.compile("((System|Issue)(\\d+)|(\\d+)-(\\d+)|(\\w+)-(\\d+))@${getHostName()}.*")
        val m = p.matcher(id)
        return m.matches()
    }
}
