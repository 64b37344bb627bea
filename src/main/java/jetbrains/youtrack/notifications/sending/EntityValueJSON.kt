/*
 * Entity reference value for notification JSON, tagged with type "entity".
 */
package jetbrains.youtrack.notifications.sending

data class EntityValueJSON(
    val name: String,
    val entityId: String
) : Value {
    override val type: String get() = "entity"
}
