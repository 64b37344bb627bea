/*
 * Spring service for the "digest" notification group at ordinal 1, which the digest case names as
 * its parent. The group is enabled only while the management setting
 * useDeprecatedNotificationScheme is false.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationGroup
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import org.springframework.stereotype.Service

@Service(value = "digestSchemeGroup")
class DigestSchemeGroup : AbstractNotificationGroup("digest", "NotificationGroup.Issue_change_group_title") {

    override val ordinal get() = 1

    /**
     * Evaluated on every read, so the result follows the current setting.
     */
    override val isEnabled get() = !XdNotificationManagement.get().useDeprecatedNotificationScheme
}
