/*
 * Exposes three Spring beans as top-level read-only properties so that code outside Spring wiring
 * can reach them; each access looks the bean up by name in the ServiceLocator and casts it.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.template.DefaultObjectWrapper

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.controller.loaders.CascadeTemplateLoader

/**
 * Each read repeats the lookup; nothing is cached, and a bean of another type fails the cast with
 * ClassCastException.
 */
val notificationTemplateLoader: CascadeTemplateLoader
    get() = ServiceLocator.getBean("notificationTemplateLoader") as CascadeTemplateLoader

val freemarkerObjectWrapper: DefaultObjectWrapper
    get() = ServiceLocator.getBean("freemarkerObjectWrapper") as DefaultObjectWrapper

val notificationConfigurationProvider: NotificationFreemarkerConfigurationProvider
    get() = ServiceLocator.getBean("notificationConfigurationProvider") as NotificationFreemarkerConfigurationProvider
