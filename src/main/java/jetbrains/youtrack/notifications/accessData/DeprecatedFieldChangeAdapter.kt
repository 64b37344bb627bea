/*
 * Presents one custom-field change event in a deprecated shape: the field's value and color, plus
 * the old and new values as text. Multi-value fields join the removed or added values with a comma
 * separator. Single-value fields use the old or new value directly. Every property is recomputed
 * from the wrapped event on each read.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl
import jetbrains.youtrack.event.adapter.EntityCustomFieldEventAdapter
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import org.apache.commons.lang.StringUtils

@Deprecated(message = "")
class DeprecatedFieldChangeAdapter @Deprecated(message = "") constructor(private val fieldEventAdapter: EntityCustomFieldEventAdapter) {
  companion object {
    private val SEPARATOR = ", "
  }

  /**
   * Finds the prototype by the event's member name and resolves it to the issue's project field.
   * The !! requires the prototype to be attached to that project. The value is read from the issue
   * itself, not from the event.
   */
  val field: FieldAdapter
    get() {
      val e = fieldEventAdapter.event
      val entity = AbstractCustomFieldPrototypeImpl.findById(e.memberName).toXd<XdCustomFieldPrototype>()
      val issue = e.issue.toXd<XdIssue>()
      val projectField = issue.project.getProjectCustomField(entity)!!
      return FieldAdapter(projectField, entity.type.getValue(issue.entity, entity.entity), projectField.getColor(issue))
    }

  val prevPresentation: String
    get() {
      val sb = StringBuilder()
      if (fieldEventAdapter.isMultiValue()) {
        val values = fieldEventAdapter.removedValues
        if (values != null) {
          for (value in values) {
            sb.append(value).append(SEPARATOR)
          }
        }
        // keeps the trailing cut below from eating into an empty result
        if (values.isEmpty()) {
          sb.append(SEPARATOR)
        }
      } else {
        sb.append(fieldEventAdapter.oldValue as String?).append(SEPARATOR)
      }
      // Each value is followed by a separator, and the last separator is cut off. For example,
      // removed values A and B give "A, B, " and then "A, B".
      return StringUtils.substring(sb.toString(), 0, -SEPARATOR.length)
    }

  val nextPresentation: String
    get() {
      val sb = StringBuilder()
      if (fieldEventAdapter.isMultiValue()) {
        val values = fieldEventAdapter.addedValues
        if (values != null) {
          for (value in values) {
            sb.append(value).append(SEPARATOR)
          }
        }
        // keeps the trailing cut below from eating into an empty result
        if (values.isEmpty()) {
          sb.append(SEPARATOR)
        }
      } else {
        sb.append(fieldEventAdapter.newValue as String?).append(SEPARATOR)
      }
      // Same join as prevPresentation, but over the added values or the new value.
      return StringUtils.substring(sb.toString(), 0, -SEPARATOR.length)
    }
}
