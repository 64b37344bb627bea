// Stand-in for the host application: a template file of the catalogue.
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.api.events.EventCategory

/** A template file: its id is the file name; [localTemplates] are the templates it includes. */
interface NotificationTemplateDescriptor {
    val id: String
    val fileName: String
    val localTemplates: List<NotificationTemplateDescriptor>
}

abstract class AbstractNotificationTemplateDescriptor(override val fileName: String) : NotificationTemplateDescriptor {
    override val id: String
        get() = fileName

    override val localTemplates: List<NotificationTemplateDescriptor>
        get() = emptyList()

    override fun equals(other: Any?): Boolean = other is NotificationTemplateDescriptor && other.fileName == fileName

    override fun hashCode(): Int = fileName.hashCode()

    override fun toString(): String = fileName
}

/** A template that shows one part of an issue change. */
abstract class IssueComponentTemplateDescriptor(fileName: String) : AbstractNotificationTemplateDescriptor(fileName)

/** A template that shows the events of one category. */
abstract class EventComponentTemplateDescriptor(fileName: String) : IssueComponentTemplateDescriptor(fileName) {
    abstract var eventCategory: EventCategory
}
