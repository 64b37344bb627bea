// Stand-in for the host application: the application's own record (one entity).
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdApplicationMetaData>("ApplicationMetaData", LegacyStoreContainer)
}
