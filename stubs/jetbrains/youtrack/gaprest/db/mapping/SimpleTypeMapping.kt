// Stand-in for the host application: which REST entity class shows the stored entities of one type.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntityType

class SimpleTypeMapping<T : DatabaseEntity>(val entityType: XdEntityType<*>, val restType: Class<T>) {
    fun wrap(entity: Entity): T = XodusDatabase.wrap(restType, entity)
}
