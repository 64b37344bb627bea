/*
 * Declares a Spring component for a notification data property named exception that carries a
 * Throwable; its type label resolves to "Throwable" through simpleName.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import org.springframework.stereotype.Component

@Component(value = "exceptionNotificationProperty")
class ExceptionNotificationProperty : NotificationDataProperty<Throwable> {
    override val name: String = "exception"

    override val type: String
        get() = Throwable::class.java.simpleName
}
