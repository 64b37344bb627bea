/*
 * Declares the event_links.ftl template as a Spring component and binds it to the event category
 * bean qualified as linksCategory, which Spring injects into the lateinit override after
 * construction.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventComponentTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class EventLinksTemplate : EventComponentTemplateDescriptor("event_links.ftl") {

    @Autowired
    @Qualifier("linksCategory")
    override lateinit var eventCategory: EventCategory
}
