// Stand-in for the host application: stored change events of issues and of the entities in them.
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * One change: [memberName] of [target] (the issue or an entity in it, e.g. a comment) changed at
 * [timestamp] by [author]; a property from the stored "oldValue" to "newValue", or a link with the
 * entities of the links "added" and "removed".
 */
abstract class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractEvent>("AbstractEvent", LegacyStoreContainer)

    var timestamp by xdLongProp()
    var author by xdLink1(XdUser)
    var type by xdLink1(XdEventType)
    var container by xdLink0_1(XdIssue)
    var memberName by xdRequiredStringProp()
    var category by xdStringProp()

    /** The issue the change belongs to (the [container]). */
    val issue: XdIssue? get() = container

    /** The changed entity. */
    var target: Entity?
        get() = entity.getLink("target")
        set(value) {
            entity.setLink("target", value)
        }
}

/** An event recorded when a user changed something. */
class XdRealEvent(entity: Entity) : XdAbstractEvent(entity) {
    companion object : XdNaturalEntityType<XdRealEvent>("RealEvent", LegacyStoreContainer)
}

/** An event brought in by an import. */
class XdImportedEvent(entity: Entity) : XdAbstractEvent(entity) {
    companion object : XdNaturalEntityType<XdImportedEvent>("ImportedEvent", LegacyStoreContainer)
}

/** ADD, REMOVE, MODIFY_PROPERTY or MODIFY_LINK; each kind is one stored entity, created on first use. */
class XdEventType(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEventType>("EventType", LegacyStoreContainer) {
        val ADD: XdEventType get() = value("ADD")
        val REMOVE: XdEventType get() = value("REMOVE")
        val MODIFY_PROPERTY: XdEventType get() = value("MODIFY_PROPERTY")
        val MODIFY_LINK: XdEventType get() = value("MODIFY_LINK")

        private fun value(name: String): XdEventType {
            all().asSequence().firstOrNull { it.name == name }?.let { return it }
            return InMemoryEntityStore.default.transactional { _ ->
                all().asSequence().firstOrNull { it.name == name } ?: new { this.name = name }
            }
        }
    }

    var name by xdRequiredStringProp()
}

/** The recorded events whose target is this entity, in the order they happened. */
fun XdEntity.getRealEventsDirect(): XdQuery<XdRealEvent> = XdRealEvent.query(LinkEqual("target", entity))

/** The imported events whose target is this entity. */
fun XdEntity.getImportedEventsDirect(): XdQuery<XdImportedEvent> = XdImportedEvent.query(LinkEqual("target", entity))
