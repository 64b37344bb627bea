// Stand-in for the host application: its Jabber service interfaces.
package jetbrains.youtrack.api.notifications.jabber

import jetbrains.exodus.entitystore.Entity
import mu.KLogging
import org.springframework.stereotype.Component

/** Sends Jabber messages. */
interface YoutrackJabberService {
    /** Sends [body] to the Jabber [account]; the outcome goes to [listener]. */
    fun send(account: String, body: String, listener: JabberSendListener?)
}

/** Told of the outcome of sending one Jabber message. */
interface JabberSendListener {
    fun ok(recipients: List<String>)
    fun error(exception: Exception)
}

/** Makes listeners from callbacks. */
interface JabberSendListenerFactory {
    fun newListener(onSuccess: (recipients: List<String>) -> Unit, onError: (exception: Exception) -> Unit): JabberSendListener
}

/** Told of each Jabber notification sent. */
interface JabberMessageSendListener {
    fun onMessageSent(to: Entity, issue: Entity?)
}

@Component("jabberSendListenerFactory")
class DefaultJabberSendListenerFactory : JabberSendListenerFactory {
    override fun newListener(onSuccess: (recipients: List<String>) -> Unit, onError: (exception: Exception) -> Unit): JabberSendListener =
        object : JabberSendListener {
            override fun ok(recipients: List<String>) {
                onSuccess(recipients)
            }

            override fun error(exception: Exception) {
                logger.warn(exception) { "Jabber message not sent" }
                onError(exception)
            }
        }

    companion object : KLogging()
}
