// Stand-in for the host application: the entity store the host's REST resources read.
package jetbrains.charisma.main

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.gaprest.transientEntityStore

val gapStoreProvider: () -> TransientEntityStore = { transientEntityStore }
