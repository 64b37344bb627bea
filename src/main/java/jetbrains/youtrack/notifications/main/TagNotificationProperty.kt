package jetbrains.youtrack.notifications.main

import org.springframework.stereotype.Component

/**
 * The tag added to or removed from the issue, exposed under the key "tag".
 */
@Component("tagNotificationProperty")
class TagNotificationProperty : EntityNotificationDataProperty {
    override val name: String = "tag"
    override val type: String = "IssueTag"
}
