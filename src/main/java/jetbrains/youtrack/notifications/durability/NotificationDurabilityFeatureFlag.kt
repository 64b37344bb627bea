/*
 * A global feature flag, on by default and allowed to be switched off, that controls notification
 * durability.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.maintenance.featureFlags.base.GlobalAbstractFeatureFlag
import jetbrains.youtrack.api.features.FeatureFlagValue
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import org.springframework.stereotype.Service

@Service("notificationDurabilityFeatureFlag")
class NotificationDurabilityFeatureFlag : GlobalAbstractFeatureFlag("jetbrains.youtrack.feature.notificationsDurability", true) {

    init {
        canBeSwitchedOff = true
        description = "Enables failsafes that prevent notification loss during restarts"
    }

    override fun getDisplayedName(): String = "Notifications Durability"

    /**
     * Runtime toggles act immediately: enabling restarts durability, and disabling resets it with
     * a fixed reason, mirroring the choice DurabilityRestart makes at startup.
     */
    override fun onChange(newValue: FeatureFlagValue, oldValue: FeatureFlagValue) {
        if (newValue.isEnabled) {
            XdNotificationDurability.get().restart()
        } else {
            XdNotificationDurability.get().reset("disabling of feature flag in runtime")
        }
    }
}
