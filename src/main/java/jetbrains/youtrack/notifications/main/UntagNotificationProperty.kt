/*
 * Spring bean for the "untag" notification property, a Boolean flag serialized with the
 * identical-serializable contract.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("untagNotificationProperty")
class UntagNotificationProperty() : IdenticalSerializableNotificationDataProperty<Boolean> {
    override val name: String = "untag"
    /**
     * Boolean::class.java is the primitive class, so this label is "boolean".
     */
    override val type = Boolean::class.java.simpleName
}
