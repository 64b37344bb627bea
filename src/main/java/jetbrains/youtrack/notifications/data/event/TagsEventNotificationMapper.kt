/*
 * Spring component mapping tag events to notifications: the tags category is injected by
 * qualifier, every event gets a new TagsEventAdapter, and the mask is always the issue-update rule
 * mask, whatever the event.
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
class TagsEventNotificationMapper : EventNotificationMapper {

    @Autowired
    @Qualifier("tagsCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? =
        TagsEventAdapter(event)

    override fun getMask(event: Event): Int? = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
}
