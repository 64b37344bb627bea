/*
 * A Jabber job that renders each component through templateRenderer, using the data's root map,
 * the project context and the template id that the case gives for the requested type.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.persistence.XdUserNotification

open class JabberCaseSendNotificationJob(notification: XdUserNotification, data: NotificationData)
  : JabberSendNotificationJob(notification.entity, notification, data) {

  /**
   * Checked on every access; a stored notification without a case throws IllegalArgumentException
   * instead of rendering.
   */
  private val caseNotNull: NotificationCase
    get() = case ?: throw IllegalArgumentException("Stored notification ${notification.xdId} does not contain case name")

  override fun render(type: NotificationComponentType): String {
    return templateRenderer.render(data.rootMap, caseNotNull.getTemplateId(type), ctxProject)
  }
}
