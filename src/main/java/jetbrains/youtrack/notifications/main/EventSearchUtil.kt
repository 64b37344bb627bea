/*
 * Finds the last visible event of a named category on an issue by scanning its event merges in the
 * order getReverseEventMerges yields them.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.merge.getReverseEventMerges
import jetbrains.youtrack.persistent.XdIssue

fun XdIssue.findLastEvent(categoryName: String) : Event? {
    // The bean is looked up by name on each call, and the cast throws ClassCastException if that
    // bean is not an EventCategory.
    val category = ServiceLocator.getBean(categoryName) as EventCategory
    // Stays true only if no merge is yielded, so an issue without merges throws, while merges
    // without a match return null.
    var empty = true
    val event = getReverseEventMerges(this).map {
        empty = false
        it.cumulativeProxyEvents.lastOrNull { e -> e.category == category && e.isVisible }
    }.filterNotNull().firstOrNull()
    // Example: merges [M1, M2], where M1 has no match and M2 has visible matches e1 and e2,
    // returns e2, the last match in the first merge that has one.
    if (empty)
        throw IllegalArgumentException("Corrupted issue ${this.idReadable} has no events")
    return event
}
