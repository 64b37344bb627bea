/*
 * Stores, as a single persistent record, the id of the last user notification and the last open
 * notification for which sending jobs were created, so that sending can resume after them.
 * doRestart runs process for each of the two types, starting after its stored id and limited by a
 * timestamp, and then stores the id that process returns. doReset instead moves both stored ids to
 * the current last ids, so pending notifications are skipped. Both methods open a transaction on
 * the transient store, and process relies on this because it uses the current session.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.notifications.sending.notificationChannelService
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdLongProp
import mu.KLoggable
import mu.KLogger

class XdSendingDurability(entity: Entity) : XdDurability(entity) {
  companion object : XdSingletonEntityType<XdSendingDurability>("SendingDurability", LegacyStoreContainer), KLoggable {

    override val logger: KLogger = logger()

    /**
     * When the record is first created, both ids start at the current last ids, so notifications
     * that already exist are never scheduled by this record.
     */
    override fun XdSendingDurability.initSingleton() {
      lastSentUserNotificationId = XdUserNotification.lastId
      lastSentOpenNotificationId = XdOpenNotification.lastId
    }
  }

  var lastSentUserNotificationId by xdLongProp()
  var lastSentOpenNotificationId by xdLongProp()

  override val title: String
    get() = "SD"

  override fun doRestart(till: Long) {
    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      // The returned id is written back inside the same transaction, so the next restart continues
      // after it.
      lastSentUserNotificationId = process(XdUserNotification, lastSentUserNotificationId, till)
      lastSentOpenNotificationId = process(XdOpenNotification, lastSentOpenNotificationId, till)
    }
  }

  override fun doReset() {
    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      val lastUserNotificationId = XdUserNotification.lastId
      logger.info { "[${title}] resetting last sent UserNotification id: $lastSentUserNotificationId -> $lastUserNotificationId" }
      lastSentUserNotificationId = lastUserNotificationId

      val lastOpenNotificationId = XdOpenNotification.lastId
      logger.info { "[${title}] resetting last sent OpenNotification id: $lastSentOpenNotificationId -> $lastOpenNotificationId" }
      lastSentOpenNotificationId = lastOpenNotificationId
    }
  }

  // Schedules jobs for notifications after fromId with timestamp up to till; returns the id of the last one handled
  private fun <T : XdNotification> process(type: XdEntityType<out T>, fromId: Long, till: Long) : Long {
    val storeTransaction = DnqUtils.getCurrentTransientSession()
    // The search begins at fromId + 1, which leaves out the id that was already handled; for
    // example, fromId 41 searches ids 42 up to Long.MAX_VALUE.
    val notificationIds = storeTransaction.findIds(type.entityType, fromId + 1, Long.MAX_VALUE)
    var lastSentId = fromId;
    // Notifications with a timestamp later than till are not handled in this call.
    val xdNotifications = notificationIds.asQuery(XdNotification).toList().filter{it.timestamp <= till}
    if (xdNotifications.isEmpty()) {
      // A lastSentId equal to NO_ENTITIES_ID is logged as the store having no entities of this
      // type yet.
      logger.info { "[$title:$till] ${if (lastSentId == NO_ENTITIES_ID) "skipped, database has no ${type.entityType} yet" else "skipped, no new unprocessed ${type.entityType} (${type.toXdId(lastSentId)}..X)"}" }
    } else {
      logger.info { "[$title:$till] started, processing ${type.entityType} [${xdNotifications.first().xdId}..${xdNotifications.last().xdId}]" }
    }
    for (xdNotification in xdNotifications) {
      try {
        val list = notificationChannelService.createNotificationJobs(xdNotification)
        if (list.isNotEmpty()) {
          list.forEach{it.schedule()}
        } else {
          logger.info { "${xdNotification.debugInfo} -> X, no suitable channels" }
        }
      } catch (e: Throwable) {
        logger.error { "${xdNotification.debugInfo} -> X, ${e.message}" }
      } finally {
        // The finally block advances the id even after a failure or when no channel fits, so such
        // a notification counts as handled and is not retried.
        lastSentId = xdNotification.entityId.localId
      }
    }
    // When nothing matched, this returns fromId unchanged.
    return lastSentId
  }
}
