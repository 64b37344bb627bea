/*
 * Persists a notification only when persistent notifications are enabled in the notifications
 * config; otherwise persist() logs a warning tagged with contentInfo and returns null without
 * calling the subclass's doPersist().
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.notifications.persistence.XdNotification
import mu.KLogging

abstract class AbstractNotificationPersistJob : NotificationPersistJob {

  override fun persist(): XdNotification? = when {
    isEnabled() -> doPersist()
    else -> {
      logger.warn { "${contentInfo}: is not persisted, persistent notification is disabled in config" }
      null
    }
  }

  private fun isEnabled(): Boolean = xdNotificationsConfig.enablePersistentNotifications

  abstract fun doPersist() : XdNotification?

  companion object : KLogging()
}
