// Stand-in for the host application: what a plug-in does when users are merged or deleted.
package jetbrains.charisma.plugins

import jetbrains.exodus.entitystore.Entity

/** Called by the host for each merge or deletion of a user, in ascending [priority]. */
interface UserMergeHandler {
    fun priority(): Int

    /** [from] is merged into [into] and removed afterwards. */
    fun userMerged(from: Entity, into: Entity)

    /** [deleted] is removed; what it owned passes to [successor]. */
    fun userDeleted(deleted: Entity, successor: Entity)
}
