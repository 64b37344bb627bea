/*
 * Spring bean for the "unvote" notification property, a Boolean flag serialized with the
 * identical-serializable contract.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("unvoteNotificationProperty")
class UnvoteNotificationProperty() : IdenticalSerializableNotificationDataProperty<Boolean> {
    override val name: String = "unvote"
    /**
     * Boolean::class.java is the primitive class, so this label is "boolean".
     */
    override val type = Boolean::class.java.simpleName
}
