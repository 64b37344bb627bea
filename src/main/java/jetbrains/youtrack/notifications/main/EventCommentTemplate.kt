/*
 * Spring component that binds the event_comment.ftl template to the event category injected under
 * the qualifier "commentTextCategory".
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventComponentTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class EventCommentTemplate : EventComponentTemplateDescriptor("event_comment.ftl") {

    /**
     * The inherited category is satisfied by a lateinit field, so reading it before injection
     * throws UninitializedPropertyAccessException.
     */
    @Autowired
    @Qualifier("commentTextCategory")
    override lateinit var eventCategory: EventCategory

}
