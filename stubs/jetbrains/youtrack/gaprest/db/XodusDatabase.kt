// Stand-in for the host application: makes REST entities over stored entities.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity

object XodusDatabase {
    /** A new REST entity of class [type] over [entity]. */
    fun <T : DatabaseEntity> wrap(type: Class<T>, entity: Entity): T =
        type.getDeclaredConstructor().newInstance().also { it.entity = entity }
}
