// Stand-in for the host application: the types of custom fields.
package jetbrains.charisma.customfields.plugin

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

/**
 * A type of custom field values: simple values are stored as properties (a text as a blob), entity values
 * ([valueType]) as links.
 */
class CustomFieldType(val typeName: String, val name: String, val isMultiValue: Boolean,
                      val valueType: XdEntityType<*>? = null, val isText: Boolean = false) {

    /** The value of the field on [issue], stored under [storageName]: an entity, a list of entities or a simple value. */
    fun getValue(issue: Entity, storageName: String): Any? = when {
        valueType != null && isMultiValue -> issue.getLinks(storageName).map { it.toXd<XdEntity>() }
        valueType != null -> issue.getLink(storageName)?.toXd<XdEntity>()
        isText -> issue.getBlobString(storageName)
        else -> issue.getProperty(storageName)
    }

    override fun toString(): String = typeName
}

/** Knows every custom field type by its type name. */
class CustomFieldTypesManager(types: List<CustomFieldType>) {
    private val byName = types.associateBy { it.typeName }

    fun getType(typeName: String): CustomFieldType =
        byName[typeName] ?: throw IllegalArgumentException("Unknown custom field type $typeName")
}

val customFieldTypesManager: CustomFieldTypesManager by lazy {
    CustomFieldTypesManager(listOf(
        jetbrains.charisma.customfields.simple.common.stringFieldType,
        jetbrains.charisma.customfields.simple.common.textFieldType,
        jetbrains.charisma.customfields.simple.common.integerFieldType,
        jetbrains.charisma.customfields.simple.common.dateFieldType,
        jetbrains.charisma.customfields.simple.common.userFieldType,
        jetbrains.charisma.customfields.simple.common.multiUserFieldType
    ))
}
