/*
 * Looks up the notification job processor bean by its service name and casts it.
 */
@file:JvmName("NotificationJobProcessorKt")

package jetbrains.youtrack.notifications.sending

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getNotificationJobProcessor(): NotificationJobProcessor {
    return ServiceLocator.getBean("notificationJobProcessor") as NotificationJobProcessor
}
