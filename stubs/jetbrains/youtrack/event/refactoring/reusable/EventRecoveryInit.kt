// Stand-in for the host application: whether the start repaired the stored events.
package jetbrains.youtrack.event.refactoring.reusable

import org.springframework.stereotype.Component

/** The stand-in never repairs stored events at start, so nothing was recovered. */
@Component("eventRecoveryInit")
class EventRecoveryInit {
    var wasRecovered: Boolean = false
}
