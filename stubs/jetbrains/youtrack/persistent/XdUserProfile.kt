// Stand-in for the host application: users' profiles (notification flags, blocked email).
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

open class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserProfile>("UserProfile", LegacyStoreContainer)

    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    /** Set when mail to the user's address bounced (or by an administrator); no email is sent then. */
    var emailBlocked by xdBooleanProp()
    var emailBlockReason by xdStringProp()

    var disableEmailNotifications by xdBooleanProp()
    var disableJabberNotifications by xdBooleanProp()
    var plainTextEmails by xdBooleanProp()
    var disableMentionNotifications by xdBooleanProp()
    var enableDuplicateClusterNotifications by xdBooleanProp()
    var notAutoWatchOnComment by xdBooleanProp()
    var notAutoWatchOnVote by xdBooleanProp()
    var doAutoWatchOnUpdate by xdBooleanProp()
    var notifyMeOnMychanges by xdBooleanProp()
    var disableMailboxIntegrationNotifications by xdBooleanProp()

    /** Issues whose notifications the user muted. */
    val mutedThreads by xdLink0_N(XdIssue)
}

/** The profile of a user who can no longer sign in. */
class XdInaccessibleUserProfile(entity: Entity) : XdUserProfile(entity) {
    companion object : XdNaturalEntityType<XdInaccessibleUserProfile>("InaccessibleUserProfile", LegacyStoreContainer)
}

/** The user's profile; created (with every flag off) the first time it is asked for. */
val XdUser.profile: XdUserProfile
    get() {
        val user = this
        return XdUserProfile.filter { it.user eq user }.firstOrNull()
            ?: DnqUtils.getTransientStore().transactional { _ ->
                XdUserProfile.filter { it.user eq user }.firstOrNull() ?: XdUserProfile.new { this.user = user }
            }
    }
