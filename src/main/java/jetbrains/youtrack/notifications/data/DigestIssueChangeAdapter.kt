/*
 * Groups a merged set of issue events for a digest notification. The author, id and time span come
 * from the EventMerge. The event list and the hasEvent checks look only at adapters whose events
 * are visible. Because merge is a mutable protected property and every getter reads it anew, a
 * subclass that swaps it changes all of those results.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.dates.DateFormats

open class DigestIssueChangeAdapter(
  private val eventAdapters: Iterable<EventNotificationAdapter>,
  protected var merge: EventMerge,
  override val issue: NotificationIssueAdapter
) : NotificationIssueChangeAdapter {

  private val assigneeInDefaultLocale: String
    get() = localizer.getDefaultMsg("youtrack.supplied_field.assignee.name")

  private val whenTimestamp: String
    get() {
      // Formats the last event time in the current user's time zone, using the humanDateTime
      // pattern and the localizer's locale.
      return DateTimeOperations.print(
        DateTimeOperations.convert(merge.lastTimestamp, currentUser.generalProfile.timeZone),
        DateFormats.getFormatter("humanDateTime"),
        localizer.locale
      )
    }

  override val author: Entity
    get() = merge.author

  override val startTimestamp: Long
    get() = merge.firstTimestamp

  override val endTimestamp: Long
    get() = merge.lastTimestamp

  override val id: String
    get() = merge.id

  override val events: List<EventNotificationAdapter>
    get() = eventAdapters.filterTo(ArrayList()) { it.event.isVisible }

  override fun getWhen(): String = whenTimestamp

  override fun hasEvent(categoryName: String): Boolean = eventAdapters.any {
    it.adaptedEventCategory.name == categoryName && it.event.isVisible
  }

  // the assignee field is given by its default-locale name but adapters carry the localized one
  override fun hasEvent(categoryName: String, fieldName: String): Boolean =
    eventAdapters.any {
      // If fieldName matches the default-locale assignee name, ignoring case, it is swapped for
      // the localized name before the exact comparison with the adapter's name. Any other field
      // name is compared as given.
      it.adaptedEventCategory.name == categoryName
        && (if (assigneeInDefaultLocale.equals(fieldName, ignoreCase = true))
        localizer.localizedMsg("youtrack.supplied_field.assignee.name")
      else
        fieldName) == it.name && it.event.isVisible
    }
}
