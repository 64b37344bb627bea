/*
 * Passes each "Jabber message sent" event to every registered listener. When no listener beans
 * exist, the list stays empty and onMessageSent does nothing.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.jabber.JabberMessageSendListener
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("jabberMessageSendListenerPool")
class JabberMessageSendListenerPool {

    @Autowired(required = false)
    private var listeners: List<JabberMessageSendListener> = emptyList()

    fun onMessageSent(to: Entity, issue: Entity?) {
        for (listener in listeners) {
            // Each listener has its own try, so a throwing listener is logged and the remaining
            // listeners still run; nothing propagates to the sender.
            try {
                listener.onMessageSent(to, issue)
            } catch (e: Throwable) {
                logger.error(e) { "Error during intercepting jabber message" }
            }
        }
    }

    companion object : KLogging()
}
