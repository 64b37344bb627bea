package jetbrains.youtrack.notifications.refactoring

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring

import kotlinx.dnq.query.lastOrNull

import mu.KLogging

/**
 * The script does several things:
 * 1) Find out if the [XdNotificationDurability] is initialized or not by [OBSOLETE_NOT_INITIATED_ID];
 * 2) Determine the new value for the [XdNotificationDurability.epochalEventId] field:
 *      1) If the durability is initialized, it will be defined either by the last processed event or by the last
 *         created event (whether there are too many events to process), and the result should depend on
 *         [DURABILITY_START_EVENT_LIMIT];
 * 3) Remove all the undigested notification links from the durability.
 */
class RefactoringCleanupLinksInDurability : XdRefactoring() {

    companion object : KLogging() {
        private const val DURABILITY_START_EVENT_LIMIT = 500L

        /** The durability.epochalEventId value which says that the durability service is not initiated. */
        const val OBSOLETE_NOT_INITIATED_ID = -2L
    }

    override fun apply(meta: XdApplicationMetaData) {
        val durability = XdNotificationDurability.get()
        val durabilityEntity = durability.entity
        val epochalEventId = durability.epochalEventId

        // The last released link holds the newest event already sent; null when the link set is
        // empty.
        val lastReleasedEventId = durabilityEntity
                .getLinks("releasedMergeEnds")
                .reverse()
                .first?.id?.localId
        // -1 when no events exist at all.
        val lastCreatedEventId = XdRealEvent.all().lastOrNull()?.entityId?.localId ?: -1L

        logger.info { "[${durability.title}] before refactoring: [Epoch:$epochalEventId] [Sent:${lastReleasedEventId ?: "-"}] [Last:$lastCreatedEventId]" }

        // Falls back to the current epoch when nothing was released. Example: epoch 1000, nothing
        // sent, last created 1300, so 300 events to analyze.
        val lastProcessedEventId = lastReleasedEventId ?: epochalEventId
        val eventsToAnalyze = lastCreatedEventId - lastProcessedEventId
        // The not-initiated marker skips the backlog check and starts from the newest event.
        if (epochalEventId == OBSOLETE_NOT_INITIATED_ID) {
            durability.epochalEventId = lastCreatedEventId
            logger.info { "[${durability.title}] replaced epochal event by the last created, since durability was not initiated" }
        } else {
            when {
                // A backlog under 500 events is kept for processing. Otherwise it is skipped by
                // moving the epoch to the last created event. Example: sent 1000, last 1600, so
                // 600 >= 500 and the epoch becomes 1600.
                eventsToAnalyze < DURABILITY_START_EVENT_LIMIT -> {
                    durability.epochalEventId = lastProcessedEventId
                    logger.info { "[${durability.title}] replaced epochal event by the last processed, events to analyze: $eventsToAnalyze" }
                }
                else -> {
                    durability.epochalEventId = lastCreatedEventId
                    logger.info { "[${durability.title}] replaced epochal event by the last created, no events to analyze" }
                }
            }
        }

        logger.info { "[${durability.title}] after refactoring: [Epoch:${durability.epochalEventId}] [Sent:-] [Last:$lastCreatedEventId]" }

        // Cleared only after the last released id was read above; the new epoch takes over their
        // role.
        DirectedAssociationSemantics.clearToMany(durabilityEntity, "startedMergeBegins")
        DirectedAssociationSemantics.clearToMany(durabilityEntity, "releasedMergeEnds")

        markApplied()
    }
}
