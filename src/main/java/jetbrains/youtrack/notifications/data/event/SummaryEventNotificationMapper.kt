/*
 * Spring component that turns summary changes into PropertyEventAdapter instances. They are named
 * after the injected summary field's presentation rather than the event's member name, and every
 * event reports the issue-update rule mask.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.watchFolder.RuleType

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class SummaryEventNotificationMapper : EventNotificationMapper {

    @Autowired
    @Qualifier("summaryCategory")
    override lateinit var category: EventCategory

    @Autowired
    @Qualifier("predefinedFieldSummary")
    private lateinit var field: IField

    override fun createAdapter(event: Event): PropertyEventAdapter {
        // field must be injected before the first call; the adapter still capitalizes the first
        // letter of its presentation.
        return PropertyEventAdapter(event, field.presentation)
    }

    override fun getMask(event: Event): Int? = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
}
