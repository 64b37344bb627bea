/*
 * Spring bean for the "text_body" notification property, a String value whose type label is
 * "String".
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("textBodyNotificationProperty")
class TextBodyNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name: String = "text_body"
    override val type = String::class.java.simpleName
}
