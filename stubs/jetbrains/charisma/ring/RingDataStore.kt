// Stand-in for the host application: the hub (single sign-on server) data of local users.
package jetbrains.charisma.ring

import jetbrains.exodus.entitystore.Entity

class RingDataStore {
    /** The user's id in the hub: the stored "ringId" of the user, else the user's entity id. */
    fun getUserRingId(user: Entity): String? = user.getProperty("ringId") as String? ?: user.toIdString()
}

val ringDataStore: RingDataStore = RingDataStore()

@JvmName("ringDataStoreInstance")
fun getRingDataStore(): RingDataStore = ringDataStore
