// Stand-in for the host application: a typed variable of notification data.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.stereotype.Component

/** A variable of notification data: its name in the template data model and the name of its type. */
interface NotificationDataProperty<T> {
    val name: String
    val type: String
}

/** A variable whose value is stored in serialized form [S]. */
interface SerializableNotificationDataProperty<T, S> : NotificationDataProperty<T> {
    fun serialize(value: T?): S?
    fun deserialize(value: S?): T?
}

/** A variable stored as it is. */
interface IdenticalSerializableNotificationDataProperty<T> : SerializableNotificationDataProperty<T, T> {
    override fun serialize(value: T?): T? = value
    override fun deserialize(value: T?): T? = value
}

/** The user who caused the notification (template variable "from"). */
@Component("senderNotificationProperty")
class SenderNotificationProperty : NotificationDataProperty<Entity> {
    override val name: String get() = "from"
    override val type: String get() = "User"
}

/** The user notified (template variable "to"). */
@Component("recipientNotificationProperty")
class RecipientNotificationProperty : NotificationDataProperty<Entity> {
    override val name: String get() = "to"
    override val type: String get() = "User"
}

/** The project the notification is about (template variable "project"). */
@Component("projectNotificationProperty")
class ProjectNotificationProperty : NotificationDataProperty<Entity> {
    override val name: String get() = "project"
    override val type: String get() = "Project"
}

@Suppress("UNCHECKED_CAST")
private fun <T> property(name: String) = ServiceLocator.getBean(name) as NotificationDataProperty<T>

val senderNotificationProperty: NotificationDataProperty<Entity>
    get() = property("senderNotificationProperty")

val recipientNotificationProperty: NotificationDataProperty<Entity>
    get() = property("recipientNotificationProperty")

val projectNotificationProperty: NotificationDataProperty<Entity>
    get() = property("projectNotificationProperty")

/** Registered by the notification plug-in under "issueNotificationProperty". */
val issueNotificationProperty: NotificationDataProperty<NotificationIssueAdapter>
    get() = property("issueNotificationProperty")

/** Registered by the notification plug-in under "headerNotificationProperty". */
val headerNotificationProperty: NotificationDataProperty<String>
    get() = property("headerNotificationProperty")

/** Registered by the notification plug-in under "commentNotificationProperty". */
val commentNotificationProperty: NotificationDataProperty<Entity>
    get() = property("commentNotificationProperty")
