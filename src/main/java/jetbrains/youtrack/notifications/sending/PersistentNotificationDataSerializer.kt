/*
 * Turns notification data into indented JSON text through one shared Jackson writer with Kotlin
 * support. One overload serializes the raw root map via NotificationJSON. The other serializes a
 * pre-rendered header, subject and body together with its reason. The helper extensions map named
 * values to typed JSON values according to the entity type of the value.
 */
package jetbrains.youtrack.notifications.sending

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectWriter
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdRemovedCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.event.adapter.NamedValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.XdEntity
import mu.KLogging

@Suppress("UNCHECKED_CAST")
internal object PersistentNotificationDataSerializer : KLogging() {
    private val attachment = XdIssueAttachment.entityType
    private val issue = XdIssue.entityType
    private val sprint = "Sprint"
    private val customFieldPrototype = XdCustomFieldPrototype.entityType
    private val removedFieldPrototype = XdRemovedCustomFieldPrototype.entityType
    private val workItem = "IssueWorkItem"

    private val mapper: ObjectMapper = ObjectMapper()
            .registerModule(KotlinModule())
            .configure(SerializationFeature.INDENT_OUTPUT, true)

    private val writer: ObjectWriter = mapper.writer()

    fun serialize(data: NotificationData): String = writer
            .writeValueAsString(NotificationJSON(data.rootMap))

    fun serialize(reason: NotificationReason?, header: String?, subject: String?, body: String?): String = writer
            .writeValueAsString(PreRenderedNotificationJSON(
                    reason, header, subject, body))

    /**
     * Any non-string value, including null, becomes the empty string.
     */
    internal val Any?.str get() = (this as? String) ?: ""

    /**
     * Picks a JSON wrapper by entity type name. Current and removed custom field prototypes both
     * get CustomFieldJSON built from the whole named value, and the other known types receive the
     * value's name. Unmatched types fall back to a generic entry holding the id string.
     */
    private fun NamedValue<*>.asEntityValue(value: Entity, name: String): Value = when (value.type) {
        attachment -> AttachmentJSON(name, value.toIdString())
        issue -> PartialIssueJSON(name, value)
        sprint -> SprintJSON(name, value)
        customFieldPrototype -> CustomFieldJSON(this, value)
        removedFieldPrototype -> CustomFieldJSON(this, value)
        workItem -> WorkItemJSON(name, value)
        else -> EntityValueJSON(name, value.toIdString())
    }

    /**
     * Plain entities and XdEntity wrappers both go through the same entity dispatch. Any other
     * value becomes a name-only ValueJSON, and a null name becomes empty.
     */
    internal fun NamedValue<*>.asValue(): Value {
        val value = this.value
        val name = this.name ?: ""
        return when (value) {
            is Entity -> asEntityValue(value, name)
            is XdEntity -> asEntityValue(value.entity, name)
            else -> ValueJSON(name)
        }
    }
}
