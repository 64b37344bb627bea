/*
 * Connects one durability record to its job processor when the application starts. It reads
 * configuration to set the timeout and the stop flag, lets subclasses reset state, then queues the
 * first job of the chain. Any failure during start is logged rather than thrown.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.notifications.persistence.XdDurability

import mu.KLogging

abstract class DurabilityLifecycle : AppLifecycleListenerAdapter() {

    companion object : KLogging()

    abstract val durability: XdDurability
    val title: String
        get() = durability.title
    abstract val durabilityJobProcessor: DurabilityJobProcessor
    abstract val disableKey: String
    abstract val timeoutKey: String

    /**
     * Timeout and stop flag are applied before queueNext, so the first job uses the configured
     * delay and a disabled processor schedules nothing.
     */
    override fun start() {
        try {
            initDurability()
            applyTimeout()
            applyDisable()
            applyReset()
            durabilityJobProcessor.queueNext()
        } catch (e: Throwable) {
            logger.error(e) { "$title restart failed" }
        }

    }

    override fun stop() {
        logger.debug { "$title was stopped" }
    }

    private fun initDurability() {
        // Reading the property makes the subclass resolve the record here, so a failure surfaces
        // inside start's catch.
        durability
    }


    private fun applyTimeout() {
        // Absent or non-numeric values keep the current timeout.
        ConfigurationParameter.getParameter(timeoutKey)?.toLongOrNull()?.apply {
            this@DurabilityLifecycle.durabilityJobProcessor.timeout = this
        }
    }

    private fun applyDisable() {
        // The global notification switch is checked first and names the stop reason when both are
        // true.
        val notificationDisableKey = ConfigurationParameter.DISABLE_NOTIFICATIONS.key[0]
        if (isTrueParameter(notificationDisableKey)) {
            durabilityJobProcessor.stopDurability("$notificationDisableKey=true")
        } else if (isTrueParameter(disableKey)) {
            durabilityJobProcessor.stopDurability("$disableKey=true")
        }
    }

    abstract fun applyReset()

    private fun isTrueParameter(option: String): Boolean {
        // A missing parameter counts as false; toBoolean is true only for "true", ignoring case.
        return ConfigurationParameter.getParameter(option)?.run {
            toBoolean()
        } ?: false
    }
}
