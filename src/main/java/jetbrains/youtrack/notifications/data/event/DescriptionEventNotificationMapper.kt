/*
 * Spring component that turns description events into a plain PropertyEventAdapter. The adapter is
 * labelled with the presentation of the injected description field, and every such event gets the
 * issue-update rule mask.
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
class DescriptionEventNotificationMapper : EventNotificationMapper {
    /**
     * The field is read on each call, so it must already be injected; reading an uninitialized
     * lateinit field throws.
     */
    override fun createAdapter(event: Event): PropertyEventAdapter = PropertyEventAdapter(event, field.presentation)

    override fun getMask(event: Event): Int? = RuleType.NOTIFY_ON_ISSUE_UPDATE.mask

    @Autowired
    @Qualifier("descriptionCategory")
    override lateinit var category: EventCategory

    @Autowired
    @Qualifier("predefinedFieldDescription")
    private lateinit var field: IField
}
