// Stand-in for the host application: access to users' profile settings.
package jetbrains.charisma.plugin

import jetbrains.charisma.user.NotificationsUserProfile
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.profile
import kotlinx.dnq.toXd

/** A user's notification settings, read from and written to the user's profile. */
class XdUserProfileService {
    fun getNotificationsProfile(user: XdUser): NotificationsUserProfile = NotificationsUserProfile(user.profile)

    fun getNotificationsProfile(user: Entity): NotificationsUserProfile = getNotificationsProfile(user.toXd<XdUser>())
}
