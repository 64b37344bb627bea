/*
 * On application start, either restarts notification durability or resets it, inside one
 * transient-store transaction. A reset is chosen if events were recovered, the force-reset
 * parameter is set, or the durability feature flag is off; otherwise restart runs.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.LocalScoped
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.event.refactoring.reusable.EventRecoveryInit
import jetbrains.youtrack.notifications.analyzer.notificationDurabilityFeatureFlag
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import mu.KLoggable
import mu.KLogger
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class DurabilityRestart : AppLifecycleListenerAdapter() {
    @Autowired
    public lateinit var eventRecoveryInit: EventRecoveryInit


    companion object : KLoggable {
        private const val FORCE_RESET_KEY = "jetbrains.youtrack.durability.forceReset"

        override val logger: KLogger = logger()
    }

    override fun start() {
        try {
            val recovered = eventRecoveryInit.wasRecovered
            // This comparison is null-safe and case-sensitive: only the exact string "true" forces
            // a reset, and a missing parameter counts as false.
            val forceReset: Boolean = "true".equals(ConfigurationParameter.getParameter(FORCE_RESET_KEY))

            val featureDisabled:Boolean = !notificationDurabilityFeatureFlag.isEnabled

            DnqUtils.getTransientStore().transactional {
                if (!recovered && !forceReset && !featureDisabled) {
                    XdNotificationDurability.get().restart()
                } else {
                    // The reason lists every cause that applies, in a fixed order; for example, a
                    // forced reset after recovery gives "applying key
                    // jetbrains.youtrack.durability.forceReset; events refactoring; ".
                    val reason = (if (forceReset) "applying key $FORCE_RESET_KEY; " else "") +
                            (if (recovered) "events refactoring; " else "") +
                            (if (featureDisabled) "durability feature disabling; " else "")
                    XdNotificationDurability.get().reset(reason)
                }
            }
        } catch (t: Throwable) {
            // Any failure is logged and swallowed, so startup continues without a restart or
            // reset.
            logger.error("Notification durability restart failed", t)
        }
    }
}
