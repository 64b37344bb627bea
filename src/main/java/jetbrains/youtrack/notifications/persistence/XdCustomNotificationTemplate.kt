/*
 * Stores notification templates identified by freemarkerId, with a factory that sets the content
 * and id before running optional extra setup.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlin.reflect.KMutableProperty1

open class XdCustomNotificationTemplate(entity: Entity): XdNotificationTemplate(entity) {

    companion object : XdNaturalEntityType<XdCustomNotificationTemplate>("CustomNotificationTemplate", LegacyStoreContainer) {
        /**
         * The composite index covers freemarkerId alone, so lookups and uniqueness for custom
         * templates are keyed on that id only.
         */
        override val compositeIndices: List<List<KMutableProperty1<XdCustomNotificationTemplate, String>>> =
                listOf(listOf(XdCustomNotificationTemplate::freemarkerId))

        fun new(freeMarkerId: String, content: String, init: XdNotificationTemplate.() -> Unit = {}): XdNotificationTemplate =
                XdCustomNotificationTemplate.new().apply {
                    this.content = content
                    this.freemarkerId = freeMarkerId
                    // init runs after content and freemarkerId are assigned, so it can read or
                    // overwrite either of them.
                    init()
                }
    }
}
