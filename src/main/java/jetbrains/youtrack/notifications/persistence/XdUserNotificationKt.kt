/*
 * Adds to XdUser a query for every user notification whose recipient is that user.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

val XdUser.notifications: XdQuery<XdUserNotification>
        get() = XdUserNotification.query(XdUserNotification::recipient eq this)
