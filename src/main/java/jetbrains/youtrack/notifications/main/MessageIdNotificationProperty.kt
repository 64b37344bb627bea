/*
 * Declares the "message" data property holding a String, reporting type "String" through the Java
 * class's simple name.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("messageIdNotificationProperty")
class MessageIdNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name = "message"
    override val type: String get() = String::class.java.simpleName
}
