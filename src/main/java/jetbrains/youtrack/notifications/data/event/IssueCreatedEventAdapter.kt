/*
 * Notification adapter for an issue-creation event that carries no old or new value; its only
 * content is a localized sentence about the target issue's created field. On each read of
 * presentation, that field is loaded from the persistent issue and turned into a Joda DateTime in
 * the viewer's zone. It is then printed with the humanDateTime formatter and wrapped by
 * Localization.issueCreatedAt.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter
import jetbrains.youtrack.api.notifications.NamedValue
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.event.Localization
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import org.joda.time.DateTime

class IssueCreatedEventAdapter(event: Event) : AbstractEventNotificationAdapter<Long>(event) {
    override val name = "created"
    override val isMultiValue = false

    /**
     * The value getters and both presentation lists stay empty, so consumers get nothing to
     * compare for this event.
     */
    override val oldValue: Long? get() = null
    override val newValue: Long? get() = null
    override val removedValues: Iterable<Long>? get() = null
    override val addedValues: Iterable<Long>? get() = null
    override val removedPresentation: List<NamedValue<*>> = emptyList()
    override val addedPresentation: List<NamedValue<*>> = emptyList()

    /**
     * The creation time is printed in the current user's locale and time zone, so the text depends
     * on who reads it.
     */
    override val presentation: String
        get() = event.target.toXd<XdIssue>().created
                .let {
                    DateFormats.getFormatter("humanDateTime")
                            .withLocale(currentUser.generalProfile.locale)
                            .print(DateTime(it, currentUser.generalProfile.timeZone))
                }.let { Localization.issueCreatedAt(it) }
}
