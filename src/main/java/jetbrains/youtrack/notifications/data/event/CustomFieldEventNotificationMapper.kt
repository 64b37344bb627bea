/*
 * Chooses the notification adapter and the rule mask for custom field change events. Each entry
 * point looks up the field prototype by the event's member name on every call. A missing prototype
 * is logged as a corrupted event and yields null. The adapter depends on the field type and the
 * event kind. The mask depends on whether a property change touches the time tracking spent time
 * field.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.textFieldType
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.rollback.getDebugInfo
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
internal class CustomFieldEventNotificationMapper : EventNotificationMapper {
    @Autowired
    @Qualifier("customFieldCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? {
        val prototype = extractAnyPrototype(event)
        if (prototype == null) {
            logger.warn("Skip corrupted event ${event.getDebugInfo()}, event refers to the null prototype")
            return null
        }
        // Order matters here. A text field always gets TextCustomFieldEventAdapter, even for a
        // property change. Any other property change gets SimpleCustomFieldEventAdapter before
        // multi-value is checked. For example, a multi-value field changed as a property ends up
        // in the simple adapter, not the multi-value one.
        return when {
            prototype.type == textFieldType -> TextCustomFieldEventAdapter(event, prototype)
            event.isPropertyChange -> SimpleCustomFieldEventAdapter(event, prototype)
            prototype.type.isMultiValue -> MultiValueCustomFieldEventAdapter(event, prototype)
            else -> SingleValueCustomFieldEventAdapter(event, prototype)
        }
    }

    override fun getMask(event: Event): Int? {
        val prototype = extractAnyPrototype(event)
        if (prototype == null) {
            logger.warn("Skip corrupted event ${event.getDebugInfo()}, event refers to the null prototype")
            return null
        }
        return when {
            // Only property changes can get the time tracking mask; link changes always use the
            // issue-update rule.
            event.isPropertyChange -> getSimpleCustomFieldMask(event, prototype.entity)
            else -> RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
        }
    }

    private fun getSimpleCustomFieldMask(e: Event, prototype: Entity): Int? {
        // The issue comes from the event container, and its project decides whether this prototype
        // counts as the spent time field.
        val underTimeTrackingControl = timeTrackingProvider
                .isTimeTrackingSpentTime(e.container.toXd<XdIssue>().project.entity, prototype)

        return when {
            underTimeTrackingControl -> RuleType.NOTIFY_ON_TIME_TRACKING.mask
            else -> RuleType.NOTIFY_ON_ISSUE_UPDATE.mask
        }
    }

    private fun extractAnyPrototype(e: Event): XdAbstractCustomFieldPrototype? {
        return XdAbstractCustomFieldPrototype.findPrototypeById(e.memberName)
    }

    companion object : KLogging()
}
