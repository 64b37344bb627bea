/*
 * Routes each event to the mapper for its category. Spring injects all EventNotificationMapper
 * beans, setup indexes them by category once, and both lookups then read that map. Calls before
 * setup fail on the lateinit map, and an unmapped category yields null.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import javax.annotation.PostConstruct

@Service("eventNotificationMapper")
class EventNotificationMapperDispatch {
    @Autowired
    private var mappers = listOf<EventNotificationMapper>()
    private lateinit var cache: Map<EventCategory, EventNotificationMapper>
    @PostConstruct
    fun setup() {
        // If two mappers report the same category, associateBy keeps the later one in the list, so
        // only that one is ever used.
        cache = mappers.associateBy({ it.category }, { it })
    }

    fun createAdapter(event: Event): EventNotificationAdapter? = cache[event.category]?.createAdapter(event)
    fun getMask(event: Event): Int? = cache[event.category]?.getMask(event)

    fun hasAdapter(event: Event) = createAdapter(event) != null
}
