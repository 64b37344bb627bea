/*
 * Spring bean for the "comment" data entry, whose entity value is stored as an id string through
 * EntityNotificationDataProperty.
 */
package jetbrains.youtrack.notifications.main

import org.springframework.stereotype.Component

@Component(value = "commentNotificationProperty")
class CommentNotificationProperty : EntityNotificationDataProperty {
    override val name: String = "comment"

    override val type: String = "Comment"
}
