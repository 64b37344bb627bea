/*
 * Exposes one notification template, optionally tied to a project, as a REST entity whose fields
 * read from and write to notificationTemplateManager and notificationPool. The content and
 * overrided properties go through delegates: reading content returns the stored text, and writing
 * it saves a custom template. Setting overrided to false deletes that custom copy. updateFrom
 * applies content before overrided. Access is checked against the project when one is set,
 * otherwise against application admin permissions.
 */
package jetbrains.youtrack.notifications.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import jetbrains.youtrack.core.security.Permission
import kotlin.reflect.KProperty

/**
 * Both arguments default to null, but id, fileName and availableVariables dereference descriptor
 * with !!, so a descriptor is required in practice. A null project selects the global template
 * scope.
 */
open class NotificationTemplate(@get:JsonIgnore val descriptor: NotificationTemplateDescriptor? = null,
                                @get:JsonIgnore val project: Project? = null) : DelegateProvider<Entity>(), Secured {

    open val id
        get() = descriptor!!.id

    open val fileName
        get() = descriptor!!.fileName

    /**
     * The project's xdEntity, or null when there is no project, picks which template's description
     * is returned.
     */
    open val description
        get() = notificationTemplateManager.getTemplateDescription(fileName, project?.xdEntity)

    var content by delegate {
        object : PropertyDelegate<NotificationTemplate, String>() {
            /**
             * The !! turns a null from the manager into an exception instead of an empty string.
             */
            override fun getValue(thisRef: NotificationTemplate, property: KProperty<*>): String =
                    notificationTemplateManager.getTemplateContentOtherwiseCreateStub(thisRef.fileName, thisRef.project?.xdEntity)!!

            override fun setValue(thisRef: NotificationTemplate, property: KProperty<*>, value: String) {
                notificationTemplateManager.saveTemplateContent(thisRef.project?.xdEntity, thisRef.fileName, value)
            }
        }
    }

    var overrided by delegate {
        object : PropertyDelegate<NotificationTemplate, Boolean>() {
            /**
             * True only when a custom template exists for this file name in this project's scope.
             */
            override fun getValue(thisRef: NotificationTemplate, property: KProperty<*>): Boolean {
                return notificationTemplateManager.findCustomNotificationTemplate(thisRef.fileName, thisRef.project?.xdEntity) != null
            }

            override fun setValue(thisRef: NotificationTemplate, property: KProperty<*>, value: Boolean) {
                // Only resetting to the default template is supported; a custom one is created by saving content
                if (!value)
                    notificationTemplateManager.deleteCustomNotificationTemplate(thisRef.fileName, thisRef.project?.xdEntity)
            }
        }
    }

    open val availableVariables: Collection<TemplateVariable>
        get() = notificationPool.findAvailableVariables(descriptor!!.fileName)
                .map { TemplateVariable(it.name, it.type) }

    /**
     * With a project, access follows that project's canUpdate, and the elvis only applies when
     * project is null, where ADMIN_READ_APP is required.
     */
    override fun canAccess() =
            project?.canUpdate()
                    ?: hasPermission(loggedInUser, Permission.ADMIN_READ_APP)

    override fun canUpdate() =
            project?.canUpdate()
                    ?: hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)

    override fun updateFrom(that: Entity) {
        // Content is applied first and overrided second, so a reset requested in the same update
        // comes after the save.
        apply(that, NotificationTemplate::content)
        apply(that, NotificationTemplate::overrided)
    }
}
