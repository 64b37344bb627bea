/*
 * Immutable named entity reference that reports the type tag "entity" as a Value.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.Value

data class EntityValueJSON(val name: String, val entityId: String) : Value {
    override val type: String
        get() = "entity"
}
