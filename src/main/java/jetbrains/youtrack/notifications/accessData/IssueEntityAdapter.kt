package jetbrains.youtrack.notifications.accessData

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory

/**
 * Looked up from the service locator on every read, with nothing cached.
 */
internal val valueResolverFactory: ValueResolverFactory
    get() = ServiceLocator.getBean("valueResolverFactory") as ValueResolverFactory
