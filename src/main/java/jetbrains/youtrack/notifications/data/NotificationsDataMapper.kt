package jetbrains.youtrack.notifications.data

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Looked up from the ServiceLocator on every access, not cached.
 */
val notificationsDataMapper: NotificationsDataMapper
    get() = ServiceLocator.getBean("notificationsDataMapper") as NotificationsDataMapper
