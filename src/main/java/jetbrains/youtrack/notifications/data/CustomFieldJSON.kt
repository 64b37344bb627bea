/*
 * Wraps a named field value and its prototype entity as a Value tagged "field", computing name,
 * id, type name and value in getters on each access. A missing name or type name becomes an empty
 * string.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.Value
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NamedComparableValue
import jetbrains.youtrack.api.notifications.NamedValue

data class CustomFieldJSON(private val wrapped: NamedValue<*>, private val prototype: Entity) : Value {
    override val type: String
        get() = "field"

    val name: String
        get() = wrapped.name ?: ""

    val entityId: String
        get() = prototype.toIdString()

    /**
     * The lookup runs only when the "typeName" property is a String; a missing or non-String
     * property yields "".
     */
    val typeName: String
        get() = (prototype.getProperty("typeName") as? String)?.let { typeName ->
            customFieldTypesManager.getType(typeName).name
        } ?: ""

    /**
     * Null unless the wrapped value is a NamedComparableValue with a non-null rawValue, which is
     * then turned into text with toString.
     */
    val value: String?
        get() = (wrapped as? NamedComparableValue<*>)?.rawValue?.toString()
}
