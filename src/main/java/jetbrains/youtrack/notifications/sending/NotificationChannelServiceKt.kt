/*
 * Exposes the notification channel service bean, looked up by name through the service locator on
 * every access.
 */
@file:JvmName("NotificationChannelServiceKt")

package jetbrains.youtrack.notifications.sending

import jetbrains.springframework.configuration.runtime.ServiceLocator

val notificationChannelService: NotificationChannelService
    get() = ServiceLocator.getBean("notificationChannelService") as NotificationChannelService
