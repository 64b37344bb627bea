/*
 * Base for notification issue views that gives subclasses the wrapped issue's custom fields as
 * adapters keyed by prototype name.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.customfields.persistence.getSortedFields
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence

abstract class AbstractIssueAdapter(protected val issue: XdIssue) : NotificationIssueAdapter {

  /**
   * Built once on first read, without locking. A repeated name keeps the later field, and the map
   * keeps the order of getSortedFields.
   */
  protected val internalFields: Map<String, FieldAdapter> by lazy(LazyThreadSafetyMode.NONE) {
    issue.project.getSortedFields().asSequence()
      .map { it.prototype.name to FieldAdapter(it, it.prototype.getValue(issue), it.getColor(issue)) }
      .toMap()
  }
}
