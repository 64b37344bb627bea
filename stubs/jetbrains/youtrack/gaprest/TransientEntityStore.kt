// Stand-in for the host application: the entity store its REST layer works on.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.exodus.database.TransientEntityStore

val transientEntityStore: TransientEntityStore
    get() = InMemoryEntityStore.default
