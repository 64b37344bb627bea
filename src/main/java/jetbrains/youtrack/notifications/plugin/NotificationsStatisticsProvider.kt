/*
 * Reports notification-setting statistics about active users as named counts and flags for a
 * statistics collector. Each getter opens its own transaction on the transient store, passing the
 * query cancelling policy when a provider for it exists, and builds its map inside that
 * transaction. The integer counts all derive from one base query of user profiles.
 */
package jetbrains.youtrack.notifications.plugin

import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.persistent.XdInaccessibleUserProfile
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsNotInstance
import kotlinx.dnq.query.size
import org.springframework.stereotype.Service

@Service
class NotificationsStatisticsProvider : StatisticsCommonParamsProvider {

    /**
     * Returns one count per setting value, each from a separate size query over the same
     * active-profile set, so a true/false pair shows how that setting splits across active users.
     */
    override fun getIntParams(): MutableMap<String, Int> {
        return DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            // Keeps profiles whose user has banned not equal to true, and drops inaccessible
            // profiles, so every count below covers only these.
            val activeProfiles = XdUserProfile.filter { it.user.banned ne true }.filterIsNotInstance(XdInaccessibleUserProfile)

            // The plain-text and HTML counts include only profiles with email notifications
            // enabled: with 10 active profiles, 3 with email disabled and 2 of the other 7 using
            // plain text, plain text is 2 and HTML is 5.
            mutableMapOf(
                "ytsa-UsersWithDisableEmailNotifications" to activeProfiles.filter { it.disableEmailNotifications eq true }.size(),
                "ytsa-UsersWithEnableEmailNotifications" to activeProfiles.filter { it.disableEmailNotifications eq false }.size(),
                "ytsa-UsersWithDisableJabberNotifications" to activeProfiles.filter { it.disableJabberNotifications eq true }.size(),
                "ytsa-UsersWithEnableJabberNotifications" to activeProfiles.filter { it.disableJabberNotifications eq false }.size(),
                "ytsa-UsersWithNotificationsInPlainText" to activeProfiles.filter { (it.disableEmailNotifications eq false) and (it.plainTextEmails eq true) }.size(),
                "ytsa-UsersWithNotificationsInHTML" to activeProfiles.filter { it.disableEmailNotifications eq false and (it.plainTextEmails eq false) }.size(),
                "ytsa-UsersWithDisableMentionNotifications" to activeProfiles.filter { it.disableMentionNotifications eq true }.size(),
                "ytsa-UsersWithEnableMentionNotifications" to activeProfiles.filter { it.disableMentionNotifications eq false }.size(),
                "ytsa-UsersWithEnableDuplicateClusterNotifications" to activeProfiles.filter { it.enableDuplicateClusterNotifications eq true }.size(),
                "ytsa-UsersWithDisableDuplicateClusterNotifications" to activeProfiles.filter { it.enableDuplicateClusterNotifications eq false }.size(),
                "ytsa-UsersWithNotAutoWatchOnComment" to activeProfiles.filter { (it.notAutoWatchOnComment) eq true }.size(),
                "ytsa-UsersWithAutoWatchOnComment" to activeProfiles.filter { (it.notAutoWatchOnComment) eq false }.size(),
                "ytsa-UsersWithNotAutoWatchOnVote" to activeProfiles.filter { (it.notAutoWatchOnVote) eq true }.size(),
                "ytsa-UsersWithAutoWatchOnVote" to activeProfiles.filter { (it.notAutoWatchOnVote) eq false }.size(),
                "ytsa-UsersWithAutoWatchOnUpdate" to activeProfiles.filter { (it.doAutoWatchOnUpdate) eq true }.size(),
                "ytsa-UsersWithNotAutoWatchOnUpdate" to activeProfiles.filter { (it.doAutoWatchOnUpdate) eq false }.size(),
                "ytsa-UsersWithNotifyMeOnMyChanges" to activeProfiles.filter { (it.notifyMeOnMychanges) eq true }.size(),
                "ytsa-UsersWithNotNotifyMeOnMyChanges" to activeProfiles.filter { (it.notifyMeOnMychanges) eq false }.size(),
                "ytsa-UsersWithDisableMailboxIntegrationNotifications" to activeProfiles.filter { (it.disableMailboxIntegrationNotifications) eq true }.size(),
                "ytsa-UsersWithEnableMailboxIntegrationNotifications" to activeProfiles.filter { (it.disableMailboxIntegrationNotifications) eq false }.size()

            )
        }
    }

    /**
     * Returns a single flag read from the notification management record, inside its own
     * transaction.
     */
    override fun getBoolParams(): Map<String, Boolean> {
        return DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            // The value stored under this key is the useDeprecatedNotificationScheme setting as it
            // stands.
            mapOf("ytsa-GranularScheme" to XdNotificationManagement.get().useDeprecatedNotificationScheme)
        }
    }

    /**
     * Adds no string parameters of its own and returns whatever the interface's default supplies.
     */
    override fun getStringParams(): MutableMap<String, String> {
        return super.getStringParams()
    }
}
