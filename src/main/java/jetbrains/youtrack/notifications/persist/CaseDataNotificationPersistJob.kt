/*
 * Stores a case notification for one recipient. The full NotificationData is kept as metadata, the
 * rendered JABBER_BODY template becomes the content, and the events of the merge are linked to the
 * notification. The base class's doPersist() calls persistMetadata and then persistContent inside
 * the XdUserNotification.new block, so both work on the entity while it is being initialised.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.addAll
import kotlinx.dnq.toXd

class CaseDataNotificationPersistJob(recipient: XdUser,
                                     sender: XdUser?,
                                     nc: NotificationCase,
                                     data: NotificationData,
                                     issue: XdIssue?,
                                     merge: EventMerge?,
                                     emailHeaders: Map<String, String>?)
  : CaseNotificationPersistJob(recipient, sender, nc, data, issue, merge, emailHeaders) {

  /**
   * The data is written through the mapper before the merge events are linked.
   */
  override fun persistMetadata(notification: XdUserNotification) {
    notificationsDataMapper.write(notification, data)
    persistEvents(notification)
  }

  override fun persistContent(notification: XdUserNotification) {
    val content = render(NotificationComponentType.JABBER_BODY)
    notificationsDataMapper.writeRaw(notification, XdNotification::content, content)
  }

  private fun persistEvents(notification: XdUserNotification) {
    // Events whose entity is missing are dropped, as are removed ones, and duplicates are
    // collapsed. A null merge or null event list gives an empty list, so no events are added.
    val xdEventsInMerge = merge?.events
      ?.mapNotNull { it.entity?.toXd<XdRealEvent>() }
      ?.filter { !it.isRemoved }
      ?.distinct()
      ?: emptyList()
    notification.events.addAll(xdEventsInMerge)
  }
}
