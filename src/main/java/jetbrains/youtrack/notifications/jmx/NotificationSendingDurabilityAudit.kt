/*
 * Exposes over JMX the stored progress of notification sending: the last sent ids for user and
 * open notifications, a queue size derived from each, and a reset. Every read goes through the
 * durability getter, so each attribute uses the XdSendingDurability record current at that moment.
 * Attribute values are produced through LocalScopedDelegate, and reset runs inside
 * transactionalInScope.
 */
package jetbrains.youtrack.notifications.jmx

import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdSendingDurability
import jetbrains.youtrack.notifications.persistence.XdUserNotification

import kotlinx.dnq.query.lastOrNull

import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@LocalScoped
@ManagedResource(description = "Diagnostic tool for notification sending durability")
@Component("NotificationSendingDurabilityAudit")
class NotificationSendingDurabilityAudit : ContainerAware {
    /**
     * Container taken from the web local scope when the bean is built, as ContainerAware requires.
     */
    override val container: BeanContainer = WebLocalScope.getContainer()

    /**
     * A getter rather than a stored field, so the record is fetched anew on every access.
     */
    private val durability: XdSendingDurability get() = XdSendingDurability.get()

    @get:ManagedAttribute(description = "Database id of the last notification sent to registered user")
    val lastSentUserNotification: Long by LocalScopedDelegate {
        durability.lastSentUserNotificationId
    }


    /**
     * Queue size is the local id of the last entity returned by XdUserNotification.all() minus the
     * last sent id, for example 120 - 100 = 20; with no notifications the fallback -1 makes the
     * result negative.
     */
    @get:ManagedAttribute(description = "Number of user notification waiting for the sending")
    val userNotificationQueueSize: Long by LocalScopedDelegate {
        (XdUserNotification.all().lastOrNull()?.entityId?.localId ?: -1L) - durability.lastSentUserNotificationId
    }


    @get:ManagedAttribute(description = "Database id of the last notification sent to unregistered user")
    val lastSentOpenNotification: Long by LocalScopedDelegate {
        durability.lastSentOpenNotificationId
    }


    /**
     * Same derivation as the user queue but over XdOpenNotification, for example 57 - 50 = 7.
     */
    @get:ManagedAttribute(description = "Number of open notification waiting for the sending")
    val openNotificationQueueSize: Long by LocalScopedDelegate {
        (XdOpenNotification.all().lastOrNull()?.entityId?.localId ?: -1L) - durability.lastSentOpenNotificationId
    }


    @ManagedOperation(description = "Resets last sent notifications ids")
    fun reset() {
        transactionalInScope {
            // The reason string is passed to reset along with the call.
            durability.reset("manual call via jmx")
        }
    }
}
