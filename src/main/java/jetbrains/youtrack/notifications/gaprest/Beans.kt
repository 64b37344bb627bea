/*
 * These top-level accessors look up notification services in the Spring context by bean name,
 * calling ServiceLocator.getBean on every read. This lets code outside injection reach them.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.controller.NotificationTemplatePreviewRenderer
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer
import jetbrains.youtrack.notifications.controller.UserDefinedTemplateManager
import jetbrains.youtrack.notifications.main.NotificationPool
import jetbrains.youtrack.notifications.main.TestDataBuilder

/**
 * The bean name differs from the property name, so renaming the bean must be mirrored here; a bean
 * of another type makes the cast throw ClassCastException.
 */
val notificationTemplateManager: UserDefinedTemplateManager
    get() = ServiceLocator.getBean("userTemplateManager") as UserDefinedTemplateManager

val notificationPool: NotificationPool
    get() = ServiceLocator.getBean("notificationPool") as NotificationPool

val previewTestDataBuilder: TestDataBuilder
    get() = ServiceLocator.getBean("previewTestDataBuilder") as TestDataBuilder

val previewTemplateRenderer: NotificationTemplatePreviewRenderer
    get() = ServiceLocator.getBean("previewTemplateRenderer") as NotificationTemplatePreviewRenderer

val templateRenderer: NotificationTemplateRenderer
    get() = ServiceLocator.getBean("templateRenderer") as NotificationTemplateRenderer
