/*
 * Custom field value for notification JSON, tagged "field", built from a named value and the
 * field's prototype entity.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.customfields.plugin.getCustomFieldTypesManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.adapter.NamedComparableValue
import jetbrains.youtrack.event.adapter.NamedValue

data class CustomFieldJSON(
    private val wrapped: NamedValue<*>,
    private val prototype: Entity
) : Value {
    override val type: String get() = "field"

    val name: String get() = wrapped.name ?: ""
    val entityId: String get() = prototype.toIdString()

    /**
     * Resolves the prototype's typeName property through the custom field types manager. A missing
     * or non-string property gives an empty string.
     */
    val typeName: String get() = (prototype.getProperty("typeName") as? String)
            ?.let {
                getCustomFieldTypesManager().getType(it).name
            } ?: ""

    /**
     * Only comparable named values carry a raw value; any other value gives null.
     */
    val value: String?
        get() = (wrapped as? NamedComparableValue<*>)?.rawValue?.toString()
}
