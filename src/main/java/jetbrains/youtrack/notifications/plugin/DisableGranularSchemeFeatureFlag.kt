/*
 * Declares a Spring-managed global feature flag under a fixed key that is reported as internal,
 * can be switched off, and is shown with a readable name.
 */
package jetbrains.youtrack.notifications.plugin

import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag
import org.springframework.stereotype.Component

@Component("disableGranularNotificationsFeatureFlag")
class DisableGranularSchemeFeatureFlag : GlobalAbstractFeatureFlag("jetbrains.youtrack.feature.disableGranularNotifications", true) {

  override fun isInternal(): Boolean = true

  override fun canBeSwitchedOff(): Boolean = true

  override fun getDisplayedName(): String = "Disable granular notifications"
}
