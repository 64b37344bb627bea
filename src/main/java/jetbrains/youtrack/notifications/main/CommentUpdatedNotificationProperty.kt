/*
 * Spring bean declaring the Boolean notification data entry "comment_updated".
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component(value = "commentUpdatedNotificationProperty")
class CommentUpdatedNotificationProperty : IdenticalSerializableNotificationDataProperty<Boolean> {
    override val name: String = "comment_updated"

    /**
     * Boolean::class.java resolves to the primitive Java class, so this yields the lower-case
     * string "boolean", not "Boolean".
     */
    override val type: String = Boolean::class.java.simpleName
}
