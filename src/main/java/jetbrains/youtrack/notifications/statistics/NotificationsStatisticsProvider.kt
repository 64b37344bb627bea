/*
 * Counts, for the statistics report, how many active user profiles have each notification and
 * auto-watch setting on or off. getIntParams opens one transaction on the transient store and
 * builds a single base query of active profiles. It narrows that query once per metric and stores
 * each narrowed query's size under a fixed metric key. Settings come in pairs: one key for the
 * property equal to true and one for false. The plain-text and HTML pair also requires email
 * notifications not to be disabled, so it only splits users who receive mail.
 */
package jetbrains.youtrack.notifications.statistics

import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdInaccessibleUserProfile
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsNotInstance
import kotlinx.dnq.query.size

// Not a bean: plugin.NotificationsStatisticsProvider, which also reports the scheme, is the registered one.
class NotificationsStatisticsProvider : StatisticsCommonParamsProvider {
    /**
     * All counts run inside one transactional block, and that block's result becomes the returned
     * map.
     */
    override fun getIntParams(): Map<String, Int> =
        DnqUtils.getTransientStore().transactional {
            // profiles of users that are not banned, excluding inaccessible profiles
            val activeProfiles = XdUserProfile
                .filter { it.user.banned ne true }
                .filterIsNotInstance(XdInaccessibleUserProfile)
            // mutableMapOf keeps insertion order, so the keys come out in the order they are
            // written here.
            mutableMapOf(
                "ytsa-UsersWithDisableEmailNotifications" to activeProfiles.filter {
                    // Polarity differs per setting: here true means email is switched off, so the
                    // disable key pairs with eq true.
                    it.disableEmailNotifications eq true
                }.size(),
                "ytsa-UsersWithEnableEmailNotifications" to activeProfiles.filter {
                    it.disableEmailNotifications eq false
                }.size(),
                "ytsa-UsersWithDisableJabberNotifications" to activeProfiles.filter {
                    it.disableJabberNotifications eq true
                }.size(),
                "ytsa-UsersWithEnableJabberNotifications" to activeProfiles.filter {
                    it.disableJabberNotifications eq false
                }.size(),
                "ytsa-UsersWithNotificationsInPlainText" to activeProfiles.filter {
                    (it.disableEmailNotifications eq false) and (
                        it.plainTextEmails eq true
                    )
                }.size(),
                "ytsa-UsersWithNotificationsInHTML" to activeProfiles.filter {
                    (it.disableEmailNotifications eq false) and (
                        it.plainTextEmails eq false
                    )
                }.size(),
                "ytsa-UsersWithDisableMentionNotifications" to activeProfiles.filter {
                    it.disableMentionNotifications eq true
                }.size(),
                "ytsa-UsersWithEnableMentionNotifications" to activeProfiles.filter {
                    it.disableMentionNotifications eq false
                }.size(),
                "ytsa-UsersWithEnableDuplicateClusterNotifications" to activeProfiles.filter {
                    // Unlike the disable flags above, this property is positive, so eq true counts
                    // users who receive duplicate-cluster notifications.
                    it.enableDuplicateClusterNotifications eq true
                }.size(),
                "ytsa-UsersWithDisableDuplicateClusterNotifications" to activeProfiles.filter {
                    it.enableDuplicateClusterNotifications eq false
                }.size(),
                "ytsa-UsersWithNotAutoWatchOnComment" to activeProfiles.filter {
                    // The not-prefixed flags invert the meaning: eq true counts users who are not
                    // added as watchers when they comment.
                    it.notAutoWatchOnComment eq true
                }.size(),
                "ytsa-UsersWithAutoWatchOnComment" to activeProfiles.filter {
                    it.notAutoWatchOnComment eq false
                }.size(),
                "ytsa-UsersWithNotAutoWatchOnVote" to activeProfiles.filter {
                    it.notAutoWatchOnVote eq true
                }.size(),
                "ytsa-UsersWithAutoWatchOnVote" to activeProfiles.filter {
                    it.notAutoWatchOnVote eq false
                }.size(),
                "ytsa-UsersWithAutoWatchOnUpdate" to activeProfiles.filter {
                    // This property is positive again: eq true means the profile auto-watches
                    // issues it updates.
                    it.doAutoWatchOnUpdate eq true
                }.size(),
                "ytsa-UsersWithNotAutoWatchOnUpdate" to activeProfiles.filter {
                    it.doAutoWatchOnUpdate eq false
                }.size(),
                "ytsa-UsersWithNotifyMeOnMyChanges" to activeProfiles.filter {
                    it.notifyMeOnMychanges eq true
                }.size(),
                "ytsa-UsersWithNotNotifyMeOnMyChanges" to activeProfiles.filter {
                    it.notifyMeOnMychanges eq false
                }.size(),
                "ytsa-UsersWithDisableMailboxIntegrationNotifications" to activeProfiles.filter {
                    it.disableMailboxIntegrationNotifications eq true
                }.size(),
                "ytsa-UsersWithEnableMailboxIntegrationNotifications" to activeProfiles.filter {
                    // Each entry is a separate count query against the shared base, so the map
                    // holds one count per key with no totals computed.
                    it.disableMailboxIntegrationNotifications eq false
                }.size()
            )
        }
}
