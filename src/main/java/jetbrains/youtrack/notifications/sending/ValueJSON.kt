/*
 * A plain value that carries only its name and has the type "default".
 */
package jetbrains.youtrack.notifications.sending

data class ValueJSON(val name: String) : Value {
    override val type: String get() = "default"
}
