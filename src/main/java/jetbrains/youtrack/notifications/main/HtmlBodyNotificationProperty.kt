/*
 * Declares a Spring component for a notification data property named html_body that carries a
 * String; its type label resolves to "String" through simpleName.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component(value = "htmlBodyNotificationProperty")
class HtmlBodyNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name: String
        get() = "html_body"

    override val type: String
        get() = String::class.java.simpleName
}
