/*
 * Defines the notification analyzer job processor as a named Spring service and gives two
 * top-level getters for it. On construction the service installs the analyzer exception handler
 * and then starts. On destruction it finishes through the parent class. The getters look the bean
 * up by name and read the thread count from a system property.
 */
package jetbrains.youtrack.notifications.analyzer

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.webr.LocalScoped

import org.springframework.stereotype.Service

import webr.framework.controller.BeanContainerAwareThreadDelegatingJobProcessor

@Service("notifyingAnalyzerJobProcessor")
@LocalScoped
open class NotificationAnalyzerJobProcessor : BeanContainerAwareThreadDelegatingJobProcessor("NotificationAnalyzerJobProcessor", notificationAnalyzerThreadCount) {

    @PostConstruct
    fun init() {
        // The handler is assigned before start(), so it is already in place for jobs run once the
        // processor starts.
        exceptionHandler = NotificationAnalyzerExceptionHandler()
        start()
    }

    @PreDestroy
    override fun finish() {
        super.finish()
    }
}

val notifyingAnalyzerJobProcessor : JobProcessor
    get() = ServiceLocator.getBean("notifyingAnalyzerJobProcessor") as JobProcessor

/**
 * Integer.getInteger returns the default 1 when the property is absent or is not a valid integer.
 */
val notificationAnalyzerThreadCount: Int
    get() = Integer.getInteger("jetbrains.youtrack.notificationAnalyzerThreadCount", 1)
