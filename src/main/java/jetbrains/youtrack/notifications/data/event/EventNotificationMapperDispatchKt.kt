/*
 * Top-level accessor that looks up the dispatch bean by name on every read.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.springframework.configuration.runtime.ServiceLocator

val eventNotificationMapper: EventNotificationMapperDispatch
    get() = ServiceLocator.getBean("eventNotificationMapper") as EventNotificationMapperDispatch
