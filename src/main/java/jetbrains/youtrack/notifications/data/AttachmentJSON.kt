/*
 * Immutable attachment record that reports the type tag "attachment" when handled as a Value.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.Value

data class AttachmentJSON(val name: String, val entityId: String, val url: String) : Value {
    override val type: String
        get() = "attachment"
}
