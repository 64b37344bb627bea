/*
 * Configures the notification analysis durability lifecycle: it supplies the durability entity,
 * the analysis job processor bean and the keys for disabling and timeout, and applyReset decides
 * whether to reset durability. A reset happens when the reset parameter (or the obsolete
 * force-reset parameter, if the new one returns null) equals "true", or when event recovery
 * reports it ran. The reset runs in a transient-store transaction, with a reason naming each
 * trigger.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.event.refactoring.reusable.EventRecoveryInit
import jetbrains.youtrack.notifications.persistence.XdDurability
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@LocalScoped
@Component
class AnalysisDurabilityLifecycle : DurabilityLifecycle() {
  @Autowired
  lateinit var eventRecoveryInit: EventRecoveryInit

  /**
   * Looked up again on every access rather than cached.
   */
  override val durability: XdDurability
    get() = XdNotificationDurability.get()

  @Autowired
  @Qualifier("analysisDurabilityJobProcessor")
  override lateinit var durabilityJobProcessor: DurabilityJobProcessor

  override val disableKey: String
    get() = DISABLE_KEY

  override val timeoutKey: String
    get() = TIMEOUT_KEY

  override fun applyReset() {
    // The obsolete key is read only when the new key yields null, so a new key set to "false"
    // overrides an obsolete "true".
    val forceReset = true.toString() == (
        ConfigurationParameter.getParameter(RESET_KEY)
            ?: ConfigurationParameter.getParameter(OBSOLETE_FORCE_RESET_KEY))
    val wasRecovered = eventRecoveryInit.wasRecovered
    // Non-empty only when a reset has been requested
    val reason = buildString {
      if (forceReset) {
        append("applying key $RESET_KEY; ")
      }
      if (wasRecovered) {
        append("events refactoring; ")
      }
    }.takeIf { it.isNotEmpty() }
    reason?.let {
      DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        durability.reset(reason)
      }
    }
  }

  companion object {
    private const val OBSOLETE_FORCE_RESET_KEY = "jetbrains.youtrack.durability.forceReset"
    private const val RESET_KEY = "jetbrains.youtrack.notification.analysis.reset"
    private const val DISABLE_KEY = "jetbrains.youtrack.notification.analysis.disable"
    private const val TIMEOUT_KEY = "jetbrains.youtrack.notification.analysis.timeout"
  }

}
