/*
 * Mapper bound to the category bean named issueCreatedCategory. For every event it is given, it
 * returns a new IssueCreatedEventAdapter and the new-issue rule mask, with no filtering.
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
class IssueCreatedEventNotificationMapper : EventNotificationMapper {
    @Qualifier("issueCreatedCategory")
    @Autowired
    override lateinit var category: EventCategory

    /**
     * Never returns null, so the dispatcher's hasAdapter is true for every event in this category.
     */
    override fun createAdapter(event: Event): EventNotificationAdapter? = IssueCreatedEventAdapter(event)

    override fun getMask(event: Event): Int? = RuleType.NOTIFY_ON_NEW_ISSUE.mask
}
