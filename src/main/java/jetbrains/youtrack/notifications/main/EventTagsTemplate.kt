/*
 * Declares the event_tags.ftl template as a Spring component and binds it to the event category
 * bean qualified as tagsCategory, injected into the lateinit override.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventComponentTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class EventTagsTemplate : EventComponentTemplateDescriptor("event_tags.ftl") {

    @Autowired
    @Qualifier("tagsCategory")
    override lateinit var eventCategory: EventCategory
}
