/*
 * A serializable snapshot of a prepared notification whose type is always "message".
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationReason

class PreRenderedNotificationJSON(
        private val _reason: NotificationReason?,
        val header: String?, val subject: String?,
        val body: String?
) {
    val type: String = "message"
    /**
     * A new reason wrapper is built on every read, and the value is null when no reason was given.
     */
    val reason: NotificationReasonJSON?
        get() = if (_reason != null) NotificationReasonJSON(_reason) else null
}
