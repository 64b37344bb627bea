/*
 * Notification adapter for an issue resolution. It reads the old and new values straight from the
 * event's property values as nullable Longs and renders the new one as a localized resolved-at
 * sentence in the current user's locale and time zone.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter
import jetbrains.youtrack.api.notifications.NamedValue
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.event.Localization

import org.joda.time.DateTime

class IssueResolvedEventAdapter(event: Event) : AbstractEventNotificationAdapter<Long>(event) {
    override val name = "resolved"
    override val isMultiValue = false

    /**
     * These casts throw ClassCastException if the event carries a non-Long property value; null
     * passes through unchanged.
     */
    override val oldValue: Long? get() = event.oldPropertyValue as Long?
    override val newValue: Long? get() = event.newPropertyValue as Long?
    override val removedValues: Iterable<Long>? get() = null
    override val addedValues: Iterable<Long>? get() = null
    override val removedPresentation: List<NamedValue<*>> = emptyList()
    override val addedPresentation: List<NamedValue<*>> = emptyList()

    /**
     * Unlike the creation adapter, the printed time comes from newValue rather than from the
     * persistent issue.
     */
    override val presentation: String
        get() = DateFormats.getFormatter("humanDateTime")
                .withLocale(currentUser.generalProfile.locale)
                .print(DateTime(newValue, currentUser.generalProfile.timeZone))
                .let { Localization.issueResolvedAt(it) }
}
