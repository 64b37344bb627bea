/*
 * Exposes the notification analysis durability record as a REST entity. analyzedEventId maps to
 * the stored epochalEventId, and lastEventId comes from the newest XdRealEvent. isEmpty compares
 * the two to tell whether analysis has caught up.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.long
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.durability.analysisDurabilityJobProcessor
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import kotlinx.dnq.query.lastOrNull
import kotlinx.dnq.toXd

open class AnalysisDurability : Durability() {

    override val xdEntity: XdNotificationDurability
        get() = entity.toXd()

    open val analyzedEventId: Long by long().by("epochalEventId")

    /**
     * Gives -1 when no event exists.
     */
    open val lastEventId: Long
        get() = XdRealEvent.all().lastOrNull()?.entityId?.localId ?: -1L

    override val durabilityProcessor: DurabilityJobProcessor
        get() = analysisDurabilityJobProcessor

    override fun isEmpty(): Boolean
        = analyzedEventId == lastEventId

    /**
     * Reading resetTo returns the current analyzedEventId.
     */
    var resetTo: Long by delegate { analyzedEventId }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // resetTo is applied only after the base fields have been copied.
        apply(that, AnalysisDurability::resetTo)
    }
}
