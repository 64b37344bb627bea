/*
 * Contract for jobs persisting one notification, returning null when skipped.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.notifications.persistence.XdNotification

interface NotificationPersistJob {

  fun persist(): XdNotification?

  val contentInfo: String

  val reasonInfo: String
}
