// Stand-in for the host application: its Jabber service. It records and logs each message instead of sending it to a server.
package jetbrains.charisma.main

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.youtrack.api.notifications.jabber.JabberSendListener
import jetbrains.youtrack.api.notifications.jabber.YoutrackJabberService
import mu.KLogging
import org.springframework.stereotype.Service

@Service("jabberService")
class RecordingJabberService : YoutrackJabberService {
    /** One message handed over for sending. */
    data class JabberMessage(val account: String, val body: String)

    /** Every message asked to be sent, in order. */
    val sent: MutableList<JabberMessage> = CopyOnWriteArrayList()

    override fun send(account: String, body: String, listener: JabberSendListener?) {
        sent.add(JabberMessage(account, body))
        logger.info { "Jabber message to $account:\n$body" }
        listener?.ok(listOf(account))
    }

    companion object : KLogging()
}
