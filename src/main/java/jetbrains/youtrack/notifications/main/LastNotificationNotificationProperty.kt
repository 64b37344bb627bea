/*
 * Declares the "last_notification" data property holding a Boolean; its type label comes from the
 * Java class's simple name, giving "Boolean".
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("lastNotificationNotificationProperty")
class LastNotificationNotificationProperty : IdenticalSerializableNotificationDataProperty<Boolean> {
    override val name = "last_notification"
    override val type: String get() = Boolean::class.java.simpleName
}
