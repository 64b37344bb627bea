/*
 * Turns an attachment add or remove event into a notification adapter named Attachment. The event
 * type alone decides which side is filled: a REMOVE event fills the removed values and an ADD
 * event fills the added values. In each case that side holds the attachment taken from the event
 * target.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.persistent.XdIssueAttachment

import kotlinx.dnq.toXd

class AttachmentsEventAdapter(event: Event) : EntityAssociationEventAdapter<XdIssueAttachment>(event, XdIssueAttachment) {
    companion object {
        private const val TITLE: String = "Attachment"
    }

    override val name: String get() = TITLE

    override fun getEntityPresentation(entity: XdIssueAttachment): String? = entity.name

    /**
     * Each call builds a fresh one-element list from the target. An event of any other type leaves
     * both lists empty.
     */
    override val removedValues: Iterable<XdIssueAttachment>
        get() = if (event.type == XdEventType.REMOVE.entity) wrap() else emptyList()

    override val addedValues: Iterable<XdIssueAttachment>
        get() = if (event.type == XdEventType.ADD.entity) wrap() else emptyList()

    private fun wrap(): Iterable<XdIssueAttachment> = listOf(event.target.toXd<XdIssueAttachment>())
}
