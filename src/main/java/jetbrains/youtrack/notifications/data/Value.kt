package jetbrains.youtrack.notifications.data

/**
 * Each implementation returns a fixed tag, such as "default", "sprint" or "work".
 */
interface Value {
    val type: String
}
