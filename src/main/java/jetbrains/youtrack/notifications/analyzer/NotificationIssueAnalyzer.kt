package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Resolved from the container on each access. Nothing is cached here.
 */
val notificationIssueAnalyzer: NotificationIssueAnalyzer
    get() = ServiceLocator.getBean("notificationIssueAnalyzer") as NotificationIssueAnalyzer
