/*
 * Attachment value for notification JSON, tagged with type "attachment".
 */
package jetbrains.youtrack.notifications.sending

data class AttachmentJSON(
    val name: String,
    val entityId: String
) : Value {
    override val type: String get() = "attachment"
}
