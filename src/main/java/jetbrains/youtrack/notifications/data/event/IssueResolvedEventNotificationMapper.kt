/*
 * Mapper for the category bean named issueResolvedCategory. It passes only events whose old
 * property value is null, since both createAdapter and getMask go through take.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class IssueResolvedEventNotificationMapper : EventNotificationMapper {
    @Qualifier("issueResolvedCategory")
    @Autowired
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event) =
            IssueResolvedEventAdapter(event).takeIf { take(event) }

    override fun getMask(event: Event) = if (take(event)) RuleType.NOTIFY_ON_ISSUE_RESOLVE.mask else null

    /**
     * Example: old value null and new value set yields an adapter and the resolve mask; if the old
     * value is set, both return null.
     */
    private fun take(event: Event) = event.oldPropertyValue == null
}
