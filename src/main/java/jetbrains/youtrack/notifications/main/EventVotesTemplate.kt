/*
 * Declares the event_voters.ftl template as a Spring component and binds it to the event category
 * bean qualified as votersCategory, injected into the lateinit override after construction.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventComponentTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class EventVotesTemplate : EventComponentTemplateDescriptor("event_voters.ftl") {

    @Autowired
    @Qualifier("votersCategory")
    override lateinit var eventCategory: EventCategory
}
