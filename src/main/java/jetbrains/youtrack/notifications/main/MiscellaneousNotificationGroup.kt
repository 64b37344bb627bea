/*
 * Registers the "miscellaneous" notification group, titled by the
 * NotificationGroup.Misc_group_title string, with ordinal fixed at 100 and customizable always
 * false.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.AbstractNotificationGroup
import org.springframework.stereotype.Component

@Component("miscellaneousGroup")
open class MiscellaneousNotificationGroup : AbstractNotificationGroup("miscellaneous", "NotificationGroup.Misc_group_title") {
    override val ordinal: Int get() = 100

    override val customizable: Boolean get() = false
}
