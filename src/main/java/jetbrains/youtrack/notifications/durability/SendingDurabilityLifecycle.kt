/*
 * Supplies the sending-side durability record, its configuration keys and a Spring-injected job
 * processor to the DurabilityLifecycle base. applyReset reads configuration parameters in a fixed
 * order. Each epoch key that is set overwrites one last-sent id on XdSendingDurability, each in
 * its own transient-store transaction. Then a reset key holding exactly "true" calls
 * durability.reset in a further transaction.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.notifications.persistence.XdDurability
import jetbrains.youtrack.notifications.persistence.XdSendingDurability
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@LocalScoped
class SendingDurabilityLifecycle : DurabilityLifecycle() {
    /**
     * KLogging gives the companion the logger that applyReset uses to record each epoch change.
     */
    companion object : KLogging() {
        private const val DISABLE_KEY = "jetbrains.youtrack.notification.sending.disable"
        private const val TIMEOUT_KEY = "jetbrains.youtrack.notification.sending.timeout"
        private const val RESET_KEY = "jetbrains.youtrack.notification.sending.reset"
        /**
         * Epoch keys must hold a number; a non-numeric value makes toLong throw, and the steps
         * after it in applyReset do not run.
         */
        private const val EPOCH_USER_KEY: String = "jetbrains.youtrack.notification.sending.lastSentUserNotificationId"
        private const val EPOCH_OPEN_KEY: String = "jetbrains.youtrack.notification.sending.lastSentOpenNotificationId"
    }

    override val durability: XdDurability
        get() = XdSendingDurability.get()

    override val disableKey: String
        get() = DISABLE_KEY

    override val timeoutKey: String
        get() = TIMEOUT_KEY

    /**
     * The qualifier picks the processor bean by name rather than by type alone.
     */
    @Qualifier("sendingDurabilityJobProcessor")
    @Autowired
    override lateinit var durabilityJobProcessor: DurabilityJobProcessor

    // Applies epoch overrides from the configuration, then an optional forced reset
    override fun applyReset() {
        // A missing parameter gives null and skips the update; for example, a value of "500" logs
        // "old -> 500" and sets lastSentUserNotificationId to 500.
        ConfigurationParameter.getParameter(EPOCH_USER_KEY)?.toLong()?.let { epoch ->
            DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                XdSendingDurability.get().run {
                    logger.info { "[$title] last sent UserNotification id changed: $lastSentUserNotificationId -> $epoch" }
                    lastSentUserNotificationId = epoch
                }
            }
        }
        ConfigurationParameter.getParameter(EPOCH_OPEN_KEY)?.toLong()?.let { epoch ->
            DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                XdSendingDurability.get().run {
                    logger.info { "[$title] last sent OpenNotification id changed: $lastSentOpenNotificationId -> $epoch" }
                    lastSentOpenNotificationId = epoch
                }
            }
        }
        // Only the exact string "true" counts; "TRUE", any other value or no parameter leaves
        // reset false.
        val reset = "true" == ConfigurationParameter.getParameter(RESET_KEY)
        // The reason tells the reset which key caused it; with no key set it stays empty and the
        // reset is skipped.
        val reason = buildString {
            if (reset) {
                append("applying key $RESET_KEY; ")
            }
        }
        if (reason.isNotEmpty()) {
            // The reset runs after both epoch transactions have finished, in a transaction of its
            // own.
            DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                durability.reset(reason)
            }
        }
    }
}
