/*
 * Lets operators inspect and change blocked notification addresses over JMX. The two attributes
 * query users whose profile has emailBlocked set, and the two operations set or clear that flag
 * for every user with a given email inside transactionalInScope.
 */
package jetbrains.youtrack.notifications.jmx

import java.util.SortedSet
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.profile
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@LocalScoped
@ManagedResource(description = "Diagnostic tool for blocked notification addresses")
@Component("BlockedEmailsAudit")
class BlockedEmailsAudit : ContainerAware {
    override val container: BeanContainer = WebLocalScope.getContainer()

    @get:ManagedAttribute
    val blockedEmailsCount: Int by LocalScopedDelegate {
        // Counts users, not addresses, so two users sharing one blocked email add 2 here but
        // appear once in blockedEmails.
        XdUser.all().filter { it.profile.emailBlocked eq true }.size()
    }

    @get:ManagedAttribute
    val blockedEmails: SortedSet<String> by LocalScopedDelegate {
        XdUser.all().filter { it.profile.emailBlocked eq true }
                .toList()
                .mapNotNull { it.email }
                .distinct()
                .toSortedSet()

    }

    @ManagedOperation
    fun blockEmail(email: String) {
        transactionalInScope {
            // Matches the exact email; if no user matches, nothing changes.
            for (user in XdUser.all().filter { it.email eq email }.toList()) {
                user.profile.emailBlocked = true
                user.profile.emailBlockReason = "Blocked manually by the administrator"
            }
        }
    }

    @ManagedOperation
    fun unblockEmail(email: String) {
        transactionalInScope {
            for (user in XdUser.all().filter { it.email eq email }.toList()) {
                // Only the flag changes; emailBlockReason keeps its earlier value.
                user.profile.emailBlocked = false
            }
        }
    }
}
