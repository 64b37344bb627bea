/*
 * Spring bean naming the notification data entry "application": a string map, typed
 * ApplicationInfo, that DigestNotificationData fills with application details.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationDataProperty
import org.springframework.stereotype.Component

@Component(value = "applicationInfoNotificationProperty")
class ApplicationInfoNotificationProperty : NotificationDataProperty<Map<String, String>> {
    override val name = "application"

    override val type = "ApplicationInfo"
}
