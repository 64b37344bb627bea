package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Resolved from the Spring context on every access and never cached here.
 */
val eventMergeAnalyzer: EventMergeAnalyzer
    get() = ServiceLocator.getBean("eventMergeAnalyzer") as EventMergeAnalyzer
