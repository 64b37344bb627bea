/*
 * Mapper for the linksCategory bean. It treats an event as a link change only when the event's
 * member name is a key in the cached associations for both link directions. The matching
 * Link_Direction supplies the link prototype and whether this side is outward, and together they
 * choose the role name handed to LinksEventAdapter. Events that fail the lookup get neither an
 * adapter nor a mask.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.links.persistent.Link_Direction
import jetbrains.charisma.persistent.linkAssociationsCache
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class LinksEventNotificationMapper : EventNotificationMapper {
    @Qualifier("linksCategory")
    @Autowired
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): EventNotificationAdapter? {
        return getLinkDirection(event)?.let { direction -> LinksEventAdapter(event, getRoleName(direction)) }
    }

    /**
     * A null cache result or an unknown member name both give null, which makes createAdapter and
     * getMask return null.
     */
    private fun getLinkDirection(event: Event): Link_Direction? =
            linkAssociationsCache.getAssociations(LinkDirection.BOTH)?.get(event.memberName)

    private fun getRoleName(direction: Link_Direction) =
            direction.linkPrototype().toXd<XdIssueLinkPrototype>()
                    .getRoleName(direction.outward())

    /**
     * This repeats the lookup instead of sharing it with createAdapter, so the dispatcher's two
     * calls each query the cache.
     */
    override fun getMask(event: Event) =
            if (getLinkDirection(event) != null) RuleType.NOTIFY_ON_ISSUE_UPDATE.mask else null
}
