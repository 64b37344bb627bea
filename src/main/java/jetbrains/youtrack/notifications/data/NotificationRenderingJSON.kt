/*
 * Holds a notification's three rendered parts, each read once at construction and null when the
 * data or the value is missing.
 */
package jetbrains.youtrack.notifications.data

import com.fasterxml.jackson.annotation.JsonCreator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty

class NotificationRenderingJSON(data: NotificationData?) {
    val subject: String? = data?.get(subjectNotificationProperty)
    val htmlBody: String? = data?.get(htmlBodyNotificationProperty)
    val textBody: String? = data?.get(textBodyNotificationProperty)

    /**
     * The no-argument creator lets Jackson build an instance when reading the stored JSON back.
     */
    @JsonCreator
    constructor() : this(null)
}
