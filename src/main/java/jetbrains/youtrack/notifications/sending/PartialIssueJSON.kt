/*
 * Serializes an issue value as an issue-typed entry carrying its name, entity id string and
 * optional summary.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity

class PartialIssueJSON(
        val id: String,
        private val issue: Entity
) : Value {
    override val type: String get() = "issue"
    val entityId: String get() = issue.toIdString()
    val summary get() = issue.getProperty("summary") as? String
}
