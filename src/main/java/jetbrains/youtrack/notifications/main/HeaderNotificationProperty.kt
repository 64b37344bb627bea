/*
 * Declares a Spring component for a notification data property named header that carries a String
 * value and uses the literal type label Header.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component(value = "headerNotificationProperty")
class HeaderNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name: String = "header"

    override val type: String
        get() = "Header"
}
