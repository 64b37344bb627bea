/*
 * Builds mail-send listeners that carry the web-local bean container captured when they are
 * created. createContainerAwareListener reads the current container, and the returned adapter's ok
 * and error each install that container, call the base handler, then run the caller's callback
 * inside a transient-store transaction. Afterwards the previous container is restored.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.MailSendListenerAdapter
import jetbrains.youtrack.api.notifications.MailSendListenerFactory
import jetbrains.youtrack.api.notifications.MessageSendListener
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.getQueryCancellingPolicyProvider
import org.springframework.stereotype.Service
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@Service("mailSendListenerFactory")
@LocalScoped
class MailSendListenerFactoryImpl : MailSendListenerFactory {
    override fun createContainerAwareListener(onSuccess: (recipients: Array<String>, messageId: String) -> Unit,
                                              onError: (exception: Exception) -> Unit): MessageSendListener {
        // Read once here so the callbacks later see this container rather than whatever scope is
        // current when they fire.
        val container: BeanContainer = WebLocalScope.getContainer()
        return object : MailSendListenerAdapter() {
            override fun ok(recipients: Array<String>, messageId: String) {
                withContainer {
                    super.ok(recipients, messageId)
                    // The cancelling policy is null when no provider is available, because of the
                    // safe call.
                    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = getQueryCancellingPolicyProvider()?.queryCancellingPolicy) {
                        onSuccess(recipients, messageId)
                    }
                }
            }

            override fun error(exception: Exception) {
                withContainer {
                    super.error(exception)
                    // Same wrapping as the success path, so onError also runs within the captured
                    // container and a transaction.
                    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = getQueryCancellingPolicyProvider()?.queryCancellingPolicy) {
                        onError(exception)
                    }
                }
            }

            // Runs the closure with the captured bean container, then restores the previous one
            private fun withContainer(closure: () -> Unit) {
                val oldContainer = WebLocalScope.getNullableContainer()
                try {
                    WebLocalScope.setLocalBeanContainer(container)
                    closure()
                } finally {
                    // With no earlier container the captured one is removed, not left set, and the
                    // finally block does this even if the closure throws.
                    if (oldContainer != null) {
                        WebLocalScope.setLocalBeanContainer(oldContainer)
                    } else {
                        WebLocalScope.removeLocalBeanContainer()
                    }
                }
            }
        }
    }
}
