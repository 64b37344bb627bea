/*
 * Exposes only the name of a notification reason for serialization.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.Reason

class ReasonJSON(private val reason: Reason) {
    @Suppress("unused")
    val name: String
        get() {
            return reason.name
        }
}
