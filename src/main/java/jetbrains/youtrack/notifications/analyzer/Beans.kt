/*
 * Looks up notification-related beans by name through ServiceLocator and casts each to its
 * expected type. Nothing is cached here, so each call goes back to the locator, and a bean of
 * another type fails at the cast.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.durability.NotificationDurabilityFeatureFlag
import jetbrains.youtrack.notifications.sending.NotificationChannelService
import jetbrains.youtrack.notifications.sending.NotificationJobProcessor

/***
 *
 * Spring framework-related helpers
 */

fun getNotifyingAnalyzerJobProcessor(): JobProcessor {
    return ServiceLocator.getBean("notifyingAnalyzerJobProcessor") as JobProcessor
}

fun getNotificationIssueAnalyzer(): NotificationIssueAnalyzer {
    return ServiceLocator.getBean("notificationIssueAnalyzer") as NotificationIssueAnalyzer
}

fun getNotificationFilters(): NotificationFilters {
    return ServiceLocator.getBean("notificationFilters") as NotificationFilters
}

fun getNotificationChannelService(): NotificationChannelService {
    return ServiceLocator.getBean("notificationChannelService") as NotificationChannelService
}

/**
 * This is a getter property and not a stored value, so every read repeats the lookup.
 */
val notificationDurabilityFeatureFlag: NotificationDurabilityFeatureFlag get() {
    return ServiceLocator.getBean("notificationDurabilityFeatureFlag") as NotificationDurabilityFeatureFlag
}

fun getNotificationJobProcessor(): NotificationJobProcessor {
    return ServiceLocator.getBean("notificationJobProcessor") as NotificationJobProcessor
}
