/*
 * An issue value made of its readable id, plus the entity id and summary read from the entity on
 * each access.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.Value
import jetbrains.exodus.entitystore.Entity

class PartialIssueJSON(val id: String, private val issue: Entity) : Value {
    val entityId: String get() = issue.toIdString()
    override val type: String get() = "issue"
    val summary: String? get() = issue.getProperty("summary") as? String
}
