/*
 * Spring component that links attachment events to the attachments category. It hands back an
 * AttachmentsEventAdapter for every event, with no check on the event's state.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
internal class AttachmentsEventNotificationMapper : EventNotificationMapper {
    @Autowired
    @Qualifier("attachmentsCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? = AttachmentsEventAdapter(event)

    /**
     * The event is not inspected: every attachment event gets the issue-update rule mask.
     */
    override fun getMask(event: Event): Int? = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
}
