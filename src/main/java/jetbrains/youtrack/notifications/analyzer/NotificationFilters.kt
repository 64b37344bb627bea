/*
 * Collects every NotificationFilter bean that Spring finds into one service, which the top-level
 * notificationFilters getter looks up by name.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationFilter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("notificationFilters")
class NotificationFilters {
    /**
     * Because injection is optional, the field stays uninitialized when no filter bean exists, and
     * reading it then throws UninitializedPropertyAccessException.
     */
    @Autowired(required = false)
    internal lateinit var filters: List<NotificationFilter>
}

val notificationFilters: NotificationFilters
    get() = ServiceLocator.getBean("notificationFilters") as NotificationFilters
