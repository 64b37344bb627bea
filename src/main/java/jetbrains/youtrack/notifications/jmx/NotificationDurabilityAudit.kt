/*
 * Lets operators inspect and repair notification durability state over JMX. Read-only attributes
 * report the epochal event id and the ids of locked merge starts and released merge ends, each
 * computed through LocalScopedDelegate. Operations reset the state, release one or all locked
 * events, or print the events behind locked merges, each inside transactionalInScope.
 */
package jetbrains.youtrack.notifications.jmx

import jetbrains.charisma.main.LocalScoped
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.debugInfo
import jetbrains.youtrack.event.rollback.deltaDescriptions
import jetbrains.youtrack.event.rollback.eventRollbackService
import jetbrains.youtrack.notifications.durability.CleanupDurabilityLocalScheduling
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability

import kotlinx.dnq.query.asSequence

import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedOperationParameter
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@LocalScoped
@ManagedResource(description = "Diagnostic tool for notification durability")
@Component("NotificationDurabilityAudit")
class NotificationDurabilityAudit: ContainerAware {
    /**
     * Taken from the web local scope once, when the bean is created.
     */
    override val container: BeanContainer = WebLocalScope.getContainer()

    /**
     * Looked up again on every read rather than stored in a field.
     */
    internal val durability: XdNotificationDurability
        get() = XdNotificationDurability.get()

    /**
     * Resolved by bean name on each access; the cast throws ClassCastException if that bean has
     * another type.
     */
    private val cleanupScheduler: CleanupDurabilityLocalScheduling
        get() = ServiceLocator.getBean("cleanupDurabilityLocalScheduling") as CleanupDurabilityLocalScheduling


    @get:ManagedAttribute(description = "Local database id of the last event all users received notification about")
    val lastNotifiedEventId: Long by LocalScopedDelegate { durability.epochalEventId }

    @get:ManagedAttribute(description = "Local database ids of events which are left ends of merged pack locked by durability")
    val startedMergeBeginIds: String by LocalScopedDelegate{ durability.startedMergeBegins.asSequence().map { it.entityId.localId }.joinToString() }

    @get:ManagedAttribute(description = "Local database ids of events which are right ends of already notified merged pack ")
    val releasedMergeEndIds: String by LocalScopedDelegate { durability.releasedMergeEnds.asSequence().map { it.entityId.localId }.joinToString() }

    @ManagedOperation(description = "Resets epochal event id and clear all marks about locked event merges")
    fun reset() = transactionalInScope { durability.reset("manual call via jmx") }

    @ManagedOperation(description = "Release first locked event and tries to move epochal event to the future as much as possible")
    fun releaseFirstLockedEvent() = transactionalInScope { cleanupScheduler.schedule("manual call via jmx") }

    @ManagedOperation(description = "Remove locked events and tries to move epochal event to the future as much as possible")
    fun releaseLockedEvents() = transactionalInScope { durability.releaseAllMergeStarts("manual call via jmx") }

    @ManagedOperation(description = "Print events locking durability")
    @ManagedOperationParameter(name = "verbose", description = "Should include change description")
    fun showLockedEvents(verbose: Boolean): String = transactionalInScope {
        durability.startedMergeBegins.asSequence()
            .map { eventRollbackService.buildInMemoryEvents(it as XdAbstractEvent) }
            .flatten()
            .joinToString("\n") { it.print(verbose) }
    }

    /**
     * Example: with verbose set and deltas A and B, the output is debugInfo, newline-tab A,
     * newline-tab B, then a newline; without verbose it is only debugInfo.
     */
    private fun Event.print(verbose: Boolean): String {
        val sb = StringBuilder()
        sb.append(debugInfo)
        if (verbose) {
            // The prefix is written even when the delta list is empty, so verbose output always
            // gains a newline-tab.
            sb.append(deltaDescriptions.joinToString(prefix = "\n\t", separator = "\n\t"))
            sb.append("\n")
        }
        return sb.toString()
    }
}
