/*
 * Spring component mapping star events to notifications: it injects the star category, wraps every
 * event in a StarEventAdapter and reports a mask built from both tag rule types.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.exodus.util.ByteUtil
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class StarEventNotificationMapper : EventNotificationMapper {

    @Autowired
    @Qualifier("starCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? {
        return StarEventAdapter(event)
    }

    /**
     * The mask is the same for every event: the tag and untag masks combined by ByteUtil.or.
     */
    override fun getMask(event: Event): Int? = ByteUtil.or(
        RuleType.NOTIFY_ON_TAG.mask,
        RuleType.NOTIFY_ON_UNTAG.mask
    )
}
