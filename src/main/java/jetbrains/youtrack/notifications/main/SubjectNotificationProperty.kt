/*
 * Declares the data property holding the email subject string, whose type name is String's simple
 * class name, that is "String".
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

/**
 * Email subject text exposed under the key "subject".
 */
@Component("subjectNotificationProperty")
class SubjectNotificationProperty : IdenticalSerializableNotificationDataProperty<String> {
    override val name: String = "subject"
    override val type: String get() = String::class.java.simpleName
}
