/*
 * Looks up the cluster digest notification case from the ServiceLocator by bean name on every
 * access.
 */
@file:JvmName("DigestClusterNotificationCaseKt")

package jetbrains.youtrack.notifications.cluster

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationCase

val digestClusterNotificationCase: NotificationCase
    get() = ServiceLocator.getBean("digestClusterNotificationCase") as NotificationCase
