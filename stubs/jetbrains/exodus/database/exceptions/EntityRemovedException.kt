// Stand-in for the host application: thrown when a removed entity is used.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

class EntityRemovedException(val entity: Entity) : RuntimeException("Entity ${entity.type}[${entity.id}] was removed")
