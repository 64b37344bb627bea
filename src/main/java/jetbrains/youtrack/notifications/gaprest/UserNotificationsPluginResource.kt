/*
 * A Spring component that mounts a notifications path under a user and passes that user's
 * persistent entity to RecipientNotificationsResource.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.plugin.PluginResource

import org.springframework.stereotype.Component

@Component
class UserNotificationsPluginResource : PluginResource<User> {
    override val path: String = "notifications"

    override fun invoke(item: User): RecipientNotificationsResource {
        return RecipientNotificationsResource(item.xdEntity)
    }
}
