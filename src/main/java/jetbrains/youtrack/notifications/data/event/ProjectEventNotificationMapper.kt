/*
 * Spring component that maps project events into notifications: the category bean is injected by
 * qualifier, every event gets a fresh ProjectEventAdapter, and each event reports the issue-update
 * rule mask whatever its content.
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
class ProjectEventNotificationMapper : EventNotificationMapper {

    @Autowired
    @Qualifier("projectCategory")
    override lateinit var category: EventCategory

    /**
     * Never returns null despite the nullable return type.
     */
    override fun createAdapter(event: Event): EventNotificationAdapter? =
        ProjectEventAdapter(event)

    override fun getMask(event: Event): Int? = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
}
