/*
 * An email job whose subject, HTML body and text body are read directly from properties in the
 * notification data, without rendering any template.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdUserNotification

open class EmailTextSendNotificationJob(
  notification: XdUserNotification, data: NotificationData
): EmailSendNotificationJob(notification.entity, notification, data) {

  /**
   * Any property may be null: a null subject or HTML body makes sending throw, while a null text
   * body falls back to the HTML.
   */
  override fun render(type: NotificationComponentType): String? {
    return when (type) {
      NotificationComponentType.EMAIL_SUBJECT -> data[subjectNotificationProperty]
      NotificationComponentType.EMAIL_BODY -> data[htmlBodyNotificationProperty]
      NotificationComponentType.JABBER_BODY -> data[textBodyNotificationProperty]
    }
  }
}
