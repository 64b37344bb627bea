// Stand-in for the host application: feature flags that switch parts of the application on and off.
package jetbrains.youtrack.api.features

interface FeatureFlag {
    val isEnabled: Boolean
}

enum class FeatureFlagValue(val isEnabled: Boolean) {
    ENABLED(true),
    DISABLED(false);

    companion object {
        fun of(enabled: Boolean): FeatureFlagValue = if (enabled) ENABLED else DISABLED
    }
}
