/*
 * Exposes only the name of the reason it wraps.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.Reason

class ReasonJSON(private val reason: Reason) {
    val name: String
        get() = reason.name
}
