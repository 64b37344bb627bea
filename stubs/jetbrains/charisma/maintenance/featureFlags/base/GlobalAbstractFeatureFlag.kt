// Stand-in for the host application: a feature flag that holds one value for the whole application.
package jetbrains.charisma.maintenance.featureFlags.base

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.features.FeatureFlagValue
import mu.KLogging

/**
 * Starts from the system property named [key] ("true"/"false") or else [defaultValue]; [switch] changes it as the
 * host's administration does and tells [onChange], in a transaction.
 */
abstract class GlobalAbstractFeatureFlag(val key: String, private val defaultValue: Boolean) : FeatureFlag {
    protected var canBeSwitchedOff: Boolean = false

    var description: String = ""

    @Volatile
    private var value: FeatureFlagValue? = null

    override val isEnabled: Boolean
        get() = current().isEnabled

    open fun canBeSwitchedOff(): Boolean = canBeSwitchedOff

    open fun isInternal(): Boolean = false

    open fun getDisplayedName(): String = key

    open fun onChange(newValue: FeatureFlagValue, oldValue: FeatureFlagValue) {}

    /** Sets the flag; an enabled flag that cannot be switched off stays on. */
    @Synchronized
    fun switch(enabled: Boolean) {
        val old = current()
        val new = FeatureFlagValue.of(enabled)
        if (new == old) return
        check(enabled || canBeSwitchedOff()) { "Feature ${getDisplayedName()} cannot be switched off" }
        value = new
        logger.info { "Feature ${getDisplayedName()} ($key) switched: $old -> $new" }
        DnqUtils.getTransientStore().transactional { _ -> onChange(new, old) }
    }

    private fun current(): FeatureFlagValue =
        value ?: FeatureFlagValue.of(System.getProperty(key)?.toBoolean() ?: defaultValue)

    companion object : KLogging()
}
