// Stand-in for the host application: custom field prototypes and their use in projects.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.FieldColor
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PermissionGrants
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.toXd

/**
 * A custom field of the application. Its value on an issue is stored on the issue under
 * "cf:<the prototype's id>"; events of the field name the prototype by its id.
 */
abstract class XdAbstractCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractCustomFieldPrototype>("AbstractCustomFieldPrototype", LegacyStoreContainer) {
        fun findPrototypeById(id: String): XdAbstractCustomFieldPrototype? =
            all().asSequence().firstOrNull { it.xdId == id }

        const val STORAGE_PREFIX = "cf:"
    }

    var name by xdRequiredStringProp()
    var typeName by xdRequiredStringProp()

    val presentation: String get() = name

    val type: CustomFieldType get() = customFieldTypesManager.getType(typeName)

    /** The name the issue stores this field's value under. */
    val storageName: String get() = STORAGE_PREFIX + xdId

    fun getValue(issue: XdIssue): Any? = type.getValue(issue.entity, storageName)
}

class XdCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer)
}

/** A prototype whose field was deleted; old events still name it. */
class XdRemovedCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdNaturalEntityType<XdRemovedCustomFieldPrototype>("RemovedCustomFieldPrototype", LegacyStoreContainer)
}

/** Turns a field value into the text shown to users. */
class FieldValueRenderer {
    fun getPresentation(value: Any?): String = when (value) {
        null -> ""
        is Iterable<*> -> value.joinToString(", ") { getPresentation(it) }
        is XdEntity -> getPresentation(value.entity)
        is Entity -> if (value.type == XdUser.entityType) value.toXd<XdUser>().visibleName
                     else (value.getProperty("name") as? String) ?: value.toIdString()
        else -> value.toString()
    }
}

/**
 * A prototype used in a project. A private field is read only by users granted PRIVATE_READ in the project.
 */
class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", LegacyStoreContainer)

    var prototype by xdLink1(XdAbstractCustomFieldPrototype)
    var project by xdLink1(XdProject)
    var ordinal by xdIntProp()
    var isPrivate by xdBooleanProp()

    val isMulti: Boolean get() = prototype.type.isMultiValue

    val valueRenderer: FieldValueRenderer get() = FieldValueRenderer()

    /** The colours of the value on [issue]: those stored on the value entity, if any. */
    fun getColor(issue: XdIssue): FieldColor {
        val value = prototype.getValue(issue)
        val entity = (value as? XdEntity)?.entity
        return FieldColor(entity?.getProperty("backgroundColor") as? String, entity?.getProperty("foregroundColor") as? String)
    }

    /** Whether the current user may do [operation] on the field's values. */
    fun isAccessible(operation: Operation): Boolean {
        if (!isPrivate) return true
        val user = loggedInUserOrNull ?: return false
        return PermissionGrants.has(user, Operation.PRIVATE_READ.permission, project.entity)
    }
}

/** The custom fields of [project], in their order. */
fun getSortedFields(project: XdProject): XdQuery<XdProjectCustomField> =
    XdProjectCustomField.query(XdProjectCustomField::project eq project).sortedBy(XdProjectCustomField::ordinal)
