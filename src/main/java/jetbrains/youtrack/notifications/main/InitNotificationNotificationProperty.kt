/*
 * Declares a Spring component for a notification data property named init_notification that
 * carries a Boolean flag.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component(value = "initNotificationNotificationProperty")
class InitNotificationNotificationProperty : IdenticalSerializableNotificationDataProperty<Boolean> {
    override val name: String = "init_notification"

    /**
     * Boolean::class.java is the primitive class, so this yields "boolean" in lower case.
     */
    override val type: String
        get() = Boolean::class.java.simpleName
}
