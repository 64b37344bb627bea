/*
 * Exposes one project custom field of an issue to notifications: its name, rendered value, colors,
 * multiplicity, read access and markup use. Each is derived on call from the project field plus
 * the value and color captured at construction. The deprecated overloads take an issue argument
 * but ignore it and return the same results.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.textFieldType
import jetbrains.youtrack.api.customfields.FieldColor
import jetbrains.youtrack.api.notifications.NotificationFieldAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.fromXdEntity

class FieldAdapter(
  private val field: XdProjectCustomField,
  val rawValue: Any?,
  private val color: FieldColor
) : NotificationFieldAdapter {

  @get:Deprecated("")
  val prototype: CustomFieldPrototypeAdapter
    get() = CustomFieldPrototypeAdapter(field.prototype.presentation)

  override fun getName() = field.prototype.presentation

  /**
   * The raw value is converted from its persistent entity form before rendering. A null value
   * stays null and reaches the renderer as null.
   */
  override fun getValue(): String = field.valueRenderer.getPresentation(rawValue?.fromXdEntity())

  override fun getBackgroundColor() = color.bg()

  override fun getForegroundColor() = color.fg()

  override fun isMultiValue() = field.isMulti

  /**
   * Checks READ permission on the project field itself.
   */
  override fun isReadAccessible(): Boolean = field.isAccessible(Operation.READ)

  /**
   * Only fields of the text type report markup.
   */
  override fun isUsingMarkup() = field.prototype.type == textFieldType

  @Deprecated("")
  fun getBackgroundColor(issue: NotificationIssueAdapter): String? = color.bg()

  @Deprecated("")
  fun getForegroundColor(issue: NotificationIssueAdapter): String? = color.fg()

  @Deprecated("")
  fun getValuePresentation(issue: NotificationIssueAdapter): String =
    field.valueRenderer.getPresentation(rawValue?.fromXdEntity())
}
