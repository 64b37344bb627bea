/*
 * Exposes notification admin settings as one singleton entity: a boolean switch plus a nested
 * NotificationPreview. isGranular is not held on the instance; it reads and writes a property of
 * the notification management entity directly. updateFrom applies only isGranular, and preview is
 * editable through its own updateFrom. Viewing requires UPDATE_PROJECT or ADMIN_READ_APP, and
 * changing isGranular also requires ADMIN_UPDATE_APP.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.EntityPropertyDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import kotlin.reflect.KProperty1

open class NotificationSupplement : SingletonEntity(), Secured {

    /**
     * The management entity is fetched once, when the instance is built. The boxed Boolean type is
     * used, and the value is stored under the property name of useDeprecatedNotificationScheme.
     */
    var isGranular: Boolean by (XdNotificationManagement.get().entity as TransientEntity).let { entity ->
        delegate { EntityPropertyDelegate<NotificationSupplement, Boolean>(entity, Boolean::class.javaObjectType, XdNotificationManagement::useDeprecatedNotificationScheme.name) }
    }

    /**
     * An editable delegate lets a posted supplement carry preview changes.
     */
    open val preview: NotificationPreview by editableDelegate { NotificationPreview() }

    override fun updateFrom(that: Entity) {
        apply(that, NotificationSupplement::isGranular)
    }

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.UPDATE_PROJECT) || loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }

    /**
     * Only isGranular gets the stricter ADMIN_UPDATE_APP check. Every other property falls back to
     * the default rule.
     */
    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
        if (property.name == NotificationSupplement::isGranular.name) {
            return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
        } else {
            return super.canUpdateProperty(property)
        }
    }
}
