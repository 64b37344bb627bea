/*
 * Exposes a JMX bean for inspecting and repairing the durability state of notification analysis.
 * The attributes are computed through LocalScopedDelegate, reading the epochal event id and
 * processed events of the XdNotificationDurability singleton, the newest XdRealEvent and the ids
 * held in AnalyzedEventsCache. The operations run inside transactionalInScope: reset and
 * releaseLockedEvents pass a fixed reason string to the durability entity, while showLockedEvents
 * turns cached ids back into events and formats each one through print.
 */
package jetbrains.youtrack.notifications.jmx

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.event.rollback.debugInfo
import jetbrains.youtrack.event.rollback.deltaDescriptions
import jetbrains.youtrack.notifications.durability.AnalyzedEventsCache
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.persistent.tryFindById
import kotlinx.dnq.query.lastOrNull
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedOperationParameter
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@LocalScoped
@ManagedResource(description = "Diagnostic tool for notification analysis durability")
@Component("NotificationAnalysisDurabilityAudit")
class NotificationAnalysisDurabilityAudit : ContainerAware {

    override val container: BeanContainer = WebLocalScope.getContainer()

    /**
     * Re-fetched through get() on every access, so each read sees the current durability entity
     * instead of a copy held by this bean.
     */
    private val durability: XdNotificationDurability
        get() = XdNotificationDurability.get()

    @Autowired lateinit var analyzedEventsCache: AnalyzedEventsCache

    @get:ManagedAttribute(description = "Database id of the last event all users received notification about")
    val lastAnalyzedEvent: Long by LocalScopedDelegate { durability.epochalEventId }

    @get:ManagedAttribute(description = "Database id of the last created event")
    val lastCreatedEvent: Long by LocalScopedDelegate {
        // Falls back to -1 when no event exists yet.
        XdRealEvent.all().lastOrNull()?.entityId?.localId ?: -1L
    }

    /**
     * The gap between the newest event id and the epochal id; for example, newest 120 and epochal
     * 100 give 20, and with no events the result is -1 minus the epochal id.
     */
    @get:ManagedAttribute(description = "Number of events waiting for the analysis")
    val eventsQueueSize: Long by LocalScopedDelegate {
        (XdRealEvent.all().lastOrNull()?.entityId?.localId ?: -1L) - durability.epochalEventId
    }

    @get:ManagedAttribute(description ="Database ids of events, which are currently being analyzed")
    val eventsInAnalysis: String by LocalScopedDelegate {
        // Inside read the receiver is the cached id collection, so this yields a comma-separated
        // list of ids.
        analyzedEventsCache.read { joinToString() }
    }

    @get:ManagedAttribute(description = "Database ids of events, which are already analyzed but locked by some events are still in analysis")
    val eventsLocked: String by LocalScopedDelegate {
        // Only local ids are listed, without the entity type prefix.
        durability.processedEvents.map { it.entityId.localId }.joinToString()
    }

    @ManagedOperation(description = "Resets epochal event id and clear all marks about locked events")
    fun reset() {
        // Runs in a transaction because reset changes the persistent durability entity.
        transactionalInScope {
            durability.reset("manual call via jmx")
        }
    }

    @ManagedOperation(description = "Remove locked events and tries to move epochal event to the future as much as possible")
    fun releaseLockedEvents() {
        transactionalInScope {
            durability.releaseLockedEvents("manual call via jmx")
        }
    }

    @ManagedOperation(description = "Print events locking durability")
    @ManagedOperationParameter(name = "verbose", description = "Should include change description")
    fun showLockedEvents(verbose: Boolean) : String {
        return transactionalInScope {
            // The type id is needed to build full entity ids such as "5-42" from type 5 and cached
            // local id 42.
            val entityTypeId = persistentEntityStore.getEntityTypeId(XdRealEvent.entityType)
            analyzedEventsCache.read {
                // entity ids are written as "<typeId>-<localId>"
                mapNotNull {
                    // Ids that no longer resolve give null and are dropped by mapNotNull.
                    XdRealEvent.tryFindById("$entityTypeId-$it")
                }
                .joinToString("\n") {
                    print(SingleEvent(it), verbose)
                }
            }
        }
    }

    private fun print(event: Event, verbose: Boolean) : String {
        return buildString {
            append(event.debugInfo)
            if (verbose) {
                // In verbose mode each delta description goes on its own tab-indented line after
                // the debug info.
                append(event.deltaDescriptions.joinToString("\n\t", prefix = "\n\t"))
                append("\n")
            }
        }
    }
}
