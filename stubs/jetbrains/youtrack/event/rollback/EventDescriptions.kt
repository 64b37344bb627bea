// Stand-in for the host application: descriptions of events for logs and audits.
package jetbrains.youtrack.event.rollback

import jetbrains.youtrack.api.events.Event

/** The same as [getDebugInfo]. */
val Event.debugInfo: String get() = getDebugInfo()

/** One line per change the event holds: "member: old -> new", "+added", "-removed". */
val Event.deltaDescriptions: List<String>
    get() {
        val lines = ArrayList<String>()
        if (oldPropertyValue != null || newPropertyValue != null) {
            lines.add("$memberName: $oldPropertyValue -> $newPropertyValue")
        }
        addedLinks.forEach { lines.add("$memberName: +${it.toIdString()}") }
        removedLinks.forEach { lines.add("$memberName: -${it.toIdString()}") }
        return lines
    }
