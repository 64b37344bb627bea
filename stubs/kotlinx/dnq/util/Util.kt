// Stand-in for the host application: helpers on typed entities and their properties.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty1

/** Whether [property] of this entity changed in the current transaction (also asked of an entity's old state). */
fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean =
    (entity as? TransientEntity)?.hasChanges(property.name) ?: false

/** Whether anything of this entity changed in the current transaction. */
fun XdEntity.hasChanges(): Boolean = (entity as? TransientEntity)?.hasChanges() ?: false

/** The name the property is stored under. */
val KProperty1<*, *>.dbName: String get() = name

/** The entity of this type with the id "typeId-localId"; fails when there is none. */
fun <T : XdEntity> XdEntityType<T>.findById(id: String): T = wrap(store.getEntity(PersistentEntityId.parse(id)))
