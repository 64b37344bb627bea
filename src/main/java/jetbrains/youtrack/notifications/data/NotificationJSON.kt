/*
 * Presents a notification's data as the issue-change JSON that the data mapper stores. It carries
 * a fixed type, the header, and the reason, issue and change, each wrapped in its JSON view only
 * when present. Unset flags are written as false rather than omitted.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.NotificationReasonJSON
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.notifications.main.initNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.issueChangeNotificationProperty
import jetbrains.youtrack.notifications.main.lastNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.onlyViaDuplicateNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty

class NotificationJSON(private val data: NotificationData) : RootNotification() {

    /**
     * A stored field, so every written document has type "issue", which the reader tells apart
     * from "message".
     */
    val type: String = "issue"
    /**
     * A stored value of another type makes this read throw.
     */
    override val header: String?
        get() = data[headerNotificationProperty]
    val reason: NotificationReasonJSON?
        get() = data[reasonNotificationProperty]?.let(::NotificationReasonJSON)
    val issue: IssueJSON?
        get() = data[issueNotificationProperty]?.let(::IssueJSON)
    val change: ChangeJSON?
        get() = data[issueChangeNotificationProperty]?.let(::ChangeJSON)
    /**
     * Declared nullable, but it is never null because a missing value falls back to false.
     */
    val onlyViaDuplicate: Boolean?
        get() = data[onlyViaDuplicateNotificationProperty] ?: false
    val initialNotification: Boolean
        get() = data[initNotificationNotificationProperty] ?: false
    val lastNotification: Boolean
        get() = data[lastNotificationNotificationProperty] ?: false
}
