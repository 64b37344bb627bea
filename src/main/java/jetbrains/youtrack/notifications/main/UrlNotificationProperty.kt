/*
 * Spring bean for the "url" notification property, a String value whose type label is "String".
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("urlNotificationProperty")
class UrlNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name: String = "url"
    override val type = String::class.java.simpleName
}
