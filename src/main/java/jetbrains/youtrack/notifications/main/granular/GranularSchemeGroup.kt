/*
 * Notification group the granular cases fetch by bean name as their parent. It uses ordinal 1 and
 * is enabled only while notification management's useDeprecatedNotificationScheme flag is set.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.youtrack.api.notifications.AbstractNotificationGroup
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import org.springframework.stereotype.Service

@Deprecated("Granular notifications are not maintained")
@Service("granularSchemeGroup")
class GranularSchemeGroup : AbstractNotificationGroup("granular", "NotificationGroup.Issue_change_group_title") {

  override val ordinal: Int
    get() = 1

  /**
   * Read from the stored settings on every access.
   */
  override val isEnabled: Boolean
    get() = XdNotificationManagement.get().useDeprecatedNotificationScheme
}
