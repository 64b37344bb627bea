// Stand-in for the host application: the persistent store behind the entities.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.exodus.entitystore.PersistentEntityStore

val persistentEntityStore: PersistentEntityStore
    get() = InMemoryEntityStore.default
