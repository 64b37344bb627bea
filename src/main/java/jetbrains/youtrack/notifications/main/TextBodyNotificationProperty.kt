package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("textBodyNotificationProperty")
class TextBodyNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override fun getName(): String = "text_body"
    /**
     * Type is the Java simple class name, here "String".
     */
    override fun getType() = String::class.java.simpleName
}
