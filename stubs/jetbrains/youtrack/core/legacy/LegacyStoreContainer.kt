// Stand-in for the host application: the store container of the host's entity types.
package jetbrains.youtrack.core.legacy

import kotlinx.dnq.XdStoreContainer

/** The host's one entity store (the in-memory store). */
object LegacyStoreContainer : XdStoreContainer
