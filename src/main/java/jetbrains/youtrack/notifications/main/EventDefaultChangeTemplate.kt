/*
 * Declares the event_default_change.ftl template as a Spring component and binds it to the event
 * category bean qualified as customFieldCategory.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventComponentTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class EventDefaultChangeTemplate : EventComponentTemplateDescriptor("event_default_change.ftl") {

    /**
     * The property is lateinit, so reading it before Spring injects the bean throws
     * UninitializedPropertyAccessException.
     */
    @Autowired
    @Qualifier("customFieldCategory")
    override lateinit var eventCategory: EventCategory

}
