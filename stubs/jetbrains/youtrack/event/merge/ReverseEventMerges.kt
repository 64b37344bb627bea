// Stand-in for the host application: an issue's change history as merges.
package jetbrains.youtrack.event.merge

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.persistent.XdIssue

/** The merges of the issue's changes, the latest first. */
val XdIssue.reverseEventMerges: Sequence<EventMerge>
    get() = getReverseEventMerges(this)
