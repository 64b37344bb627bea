/*
 * Wraps a notification's root data map as a read-only view for JSON serialization, with one typed
 * getter per known key. Each getter reads the map again on every access. A missing key, or a value
 * of an unexpected type, gives null, or false for the flags, instead of an error.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.notifications.accessData.NotificationIssueChangeAdapter

class NotificationJSON(private val data: Map<String, Any>) {
    val type: String = "issue"

    val reason: NotificationReasonJSON?
        get() {
            if (data["reason"] is NotificationReason) {
                return NotificationReasonJSON(data["reason"] as NotificationReason)
            }
            return null
        }

    val issue: IssueJSON?
        get() {
            if (data["issue"] is NotificationIssueAdapter) {
                return IssueJSON(data["issue"] as NotificationIssueAdapter)
            }
            return null
        }

    val change: ChangeJSON?
        get() {
            if (data["change"] is NotificationIssueChangeAdapter) {
                return ChangeJSON(data["change"] as NotificationIssueChangeAdapter)
            }
            return null
        }

    val header: String?
        get() = data["header"] as? String

    /**
     * This is true only when the stored value is the Boolean true, so it never yields null despite
     * its nullable type.
     */
    val onlyViaDuplicate: Boolean?
        get() = data["only_via_duplicate"] == true

    val initialNotification: Boolean
        get() = data["init_notification"] == true
}
