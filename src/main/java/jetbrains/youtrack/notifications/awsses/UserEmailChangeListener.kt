/*
 * Clears the email block that bounce handling sets on a user's profile once that user's email
 * address changes, so notifications go to the new address.
 */
package jetbrains.youtrack.notifications.awsses

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import jetbrains.youtrack.persistent.profile

import kotlinx.dnq.util.hasChanges

import mu.KLogging

import org.springframework.stereotype.Component

@Component
class UserEmailChangeListener : GlobalXdListener<XdUser>() {
    companion object : KLogging()

    override fun updatedSync(old: XdUser, current: XdUser) {
        /**
         * The block flag is cleared only when the email field changed and the profile is currently
         * blocked.
         */
        if (old.hasChanges(XdUser::email) && current.profile.emailBlocked) {
            current.profile.emailBlocked = false
            logger.info("User ${current.login} has email changed, notifications are now unblocked")
        }
    }
}
