/*
 * Adapts a project custom field, its raw value and a color to NotificationFieldAdapter. Name and
 * type come from the field's prototype, the value text from the field's valueRenderer, and the
 * colors from the given FieldColor. The deprecated methods return the same data as the newer
 * properties and ignore their issue arguments.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.textFieldType
import jetbrains.youtrack.api.customfields.FieldColor
import jetbrains.youtrack.api.notifications.NotificationFieldAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.fromXdEntity

class FieldAdapter(private val field: XdProjectCustomField,
                    val rawValue: Any?,
                    private val color: FieldColor
) : NotificationFieldAdapter {

    @Deprecated("")
    val prototype: CustomFieldPrototypeAdapter
        get() = CustomFieldPrototypeAdapter(this.field.prototype.presentation)

    override val name: String
        get() = this.field.prototype.presentation

    /**
     * A null rawValue is handed to the renderer as null; any other value is converted with
     * fromXdEntity first.
     */
    override val value: String
        get() = this.field.valueRenderer.getPresentation(rawValue?.fromXdEntity())

    override val backgroundColor: String?
        get() = color.bg()

    override val foregroundColor: String?
        get() = color.fg()

    override val isMultiValue: Boolean
        get() = this.field.isMulti

    override val type: String
        get() = this.field.prototype.type.typeName

    /**
     * Checks READ access on the project field itself, not on any issue.
     */
    fun isReadAccessible(): Boolean = field.isAccessible(Operation.READ)

    /**
     * True only when the prototype's type is textFieldType.
     */
    fun isUsingMarkup(): Boolean = field.prototype.type == textFieldType

    @Deprecated("")
    fun getBackgroundColor(issue: NotificationIssueAdapter): String? = color.bg()

    @Deprecated("")
    fun getForegroundColor(issue: NotificationIssueAdapter): String? = color.fg()

    @Deprecated("")
    fun getValuePresentation(issue: NotificationIssueAdapter): String =
            field.valueRenderer.getPresentation(rawValue?.fromXdEntity())
}
