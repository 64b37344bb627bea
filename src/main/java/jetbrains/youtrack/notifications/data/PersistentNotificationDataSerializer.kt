/*
 * Turns a named notification value into a JSON-ready Value by checking whether it holds a
 * persistent entity and, if so, choosing a representation by the entity's type name. The entry
 * point is asValue. A value that is neither an Entity nor an XdEntity becomes a ValueJSON that
 * carries only the name. Entity values, including those unwrapped from XdEntity, go to
 * asEntityValue for the type-specific form.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.Value
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdRemovedCustomFieldPrototype
import jetbrains.charisma.main.persistentFileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NamedValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.security.SignatureDuration
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

internal object PersistentNotificationDataSerializer {
    private val attachment: String = XdIssueAttachment.entityType
    private val issue: String = XdIssue.entityType
    private val sprint = "Sprint"
    private val customFieldPrototype: String = XdCustomFieldPrototype.entityType
    private val removedFieldPrototype: String = XdRemovedCustomFieldPrototype.entityType
    private val workItem = "IssueWorkItem"

    /**
     * Returns the receiver when it is a String, and an empty string for anything else, including
     * null.
     */
    internal val Any?.str
        get() = this as? String ?: ""

    @Suppress("IMPLICIT_CAST_TO_ANY")
    internal val NamedValue<*>.asValue: Value
        get() {
            // A null name becomes an empty string, so every resulting Value has a non-null name.
            val name = name ?: ""
            return when (val value = value) {
                is Entity -> asEntityValue(value, name)
                is XdEntity -> asEntityValue(value.entity, name)
                else -> ValueJSON(name)
            }
        }

    private fun NamedValue<*>.asEntityValue(value: Entity, name: String): Value {
        // Matching is by entity type name. Both kinds of field prototype get CustomFieldJSON,
        // which receives the whole NamedValue, not just the name. Any unmatched type falls back to
        // a bare id form.
        return when (value.type) {
            attachment -> AttachmentJSON(
                    name,
                    value.toIdString(),
                    persistentFileService.urlOf(what = value.toXd<XdPersistentFile>(), withExternalHost = false, duration = SignatureDuration.NOTIFICATIONS)
            )
            issue -> PartialIssueJSON(name, value)
            sprint -> SprintJSON(name, value)
            customFieldPrototype -> CustomFieldJSON(this, value)
            removedFieldPrototype -> CustomFieldJSON(this, value)
            workItem -> WorkItemJSON(name, value)
            else -> EntityValueJSON(name, value.toIdString())
        }
    }
}
