package jetbrains.youtrack.notifications.data

/**
 * Carries the name only. The underlying value is not serialized.
 */
data class ValueJSON (val name: String) : Value {
    override val type: String
        get() {
            return "default"
        }
}
