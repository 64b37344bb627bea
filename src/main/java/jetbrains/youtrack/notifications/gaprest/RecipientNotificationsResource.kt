/*
 * Lists the notifications of one recipient user as a REST sequence. all builds a database query
 * from the current request for that recipient and wraps each matching entity as a
 * UserNotification. assertAccess limits the listing to admins and to the recipient.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase

import kotlinx.dnq.query.asSequence

import webr.framework.controller.BaseApplication

class RecipientNotificationsResource(private val recipient: XdUser) : SequenceGetter<UserNotification>, UserNotificationQueryExtractable {

    override val all: Sequence<UserNotification>
        get() {
            // The query is taken from the current request, so the result of all depends on the
            // request in progress when it is read.
            val request = BaseApplication.getRequest()
            return request.extractXdQuery(recipient).asSequence().map {
                XodusDatabase.wrap(UserNotification::class.java, it.entity) }
        }

    override fun assertAccess() {
        // Passes for holders of ADMIN_READ_APP, or when the logged-in user is the recipient's own
        // entity.
        assertAccess(hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
                || loggedInUser == recipient.entity)
       }

    override fun getElementResource(element: UserNotification) : Any = ReadOnlyEntityWithSubResources(element)
}
