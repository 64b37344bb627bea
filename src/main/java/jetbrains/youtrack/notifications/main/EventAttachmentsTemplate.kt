/*
 * Spring component that binds the event_attachments.ftl template to the event category injected
 * under the qualifier "attachmentsCategory".
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventComponentTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class EventAttachmentsTemplate : EventComponentTemplateDescriptor("event_attachments.ftl") {

    /**
     * The inherited category is satisfied by a lateinit field, so it stays unset until Spring
     * injects the bean.
     */
    @Autowired
    @Qualifier("attachmentsCategory")
    override lateinit var eventCategory: EventCategory

}
