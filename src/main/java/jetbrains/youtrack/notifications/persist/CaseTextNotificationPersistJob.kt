/*
 * Stores a case notification whose metadata is pre-rendered text rather than the incoming
 * NotificationData. persistMetadata builds a fresh NotificationDataImpl that holds the case
 * header, the rendered email subject, HTML body and text body, and the project entity. It then
 * writes this through the mapper. persistContent stores the JABBER_BODY rendering as the
 * notification content.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.NotificationDataImpl
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssue
import mu.KLogging

class CaseTextNotificationPersistJob(recipient: XdUser,
                                     sender: XdUser?,
                                     nc: NotificationCase,
                                     data: NotificationData,
                                     issue: XdIssue?,
                                     merge: EventMerge?,
                                     emailHeaders: Map<String, String>?)
  : CaseNotificationPersistJob(recipient, sender, nc, data, issue, merge, emailHeaders) {
  override fun persistContent(notification: XdUserNotification) {
    val content = render(NotificationComponentType.JABBER_BODY)
    notificationsDataMapper.writeRaw(notification, XdNotification::content, content)
  }

  /**
   * Each render call evaluates its template separately, so JABBER_BODY is rendered here for the
   * text body and again in persistContent.
   */
  override fun persistMetadata(notification: XdUserNotification) {
    val impl = NotificationDataImpl()
    impl[headerNotificationProperty] = case.header.value
    impl[subjectNotificationProperty] = render(NotificationComponentType.EMAIL_SUBJECT)
    impl[htmlBodyNotificationProperty] = render(NotificationComponentType.EMAIL_BODY)
    impl[textBodyNotificationProperty] = render(NotificationComponentType.JABBER_BODY)
    // The project is null when there is no issue, because ctxProject is derived from the issue.
    impl[projectNotificationProperty] = ctxProject?.entity

    notificationsDataMapper.write(notification, impl)
  }

  companion object : KLogging()
}
