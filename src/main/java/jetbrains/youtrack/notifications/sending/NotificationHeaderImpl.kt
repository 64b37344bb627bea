/*
 * Base class for notification headers that carry a fixed alias.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationHeader

abstract class NotificationHeaderImpl(override val alias: String) : NotificationHeader
