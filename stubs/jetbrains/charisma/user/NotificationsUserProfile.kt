// Stand-in for the host application: a user's notification settings, kept in the user's profile entity.
package jetbrains.charisma.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList

/** Reads and writes the flags of [profile]; unset flags read as false. */
class NotificationsUserProfile(private val profile: XdUserProfile) {
    var emailNotificationsEnabled: Boolean
        get() = !profile.disableEmailNotifications
        set(value) {
            profile.disableEmailNotifications = !value
        }

    val isEmailNotificationsEnabled: Boolean get() = emailNotificationsEnabled

    val isJabberNotificationsEnabled: Boolean get() = !profile.disableJabberNotifications

    val isUsePlainTextEmails: Boolean get() = profile.plainTextEmails

    val isNotifyOnOwnChanges: Boolean get() = profile.notifyMeOnMychanges

    val isMentionNotificationsEnabled: Boolean get() = !profile.disableMentionNotifications

    val isDuplicateClusterNotificationsEnabled: Boolean get() = profile.enableDuplicateClusterNotifications

    /** The issues whose notifications this user has muted. */
    val mutedThreads: List<Entity> get() = profile.mutedThreads.toList().map { it.entity }

    fun muteThread(issue: XdIssue) {
        if (!profile.mutedThreads.contains(issue)) profile.mutedThreads.add(issue)
    }
}
