// Stand-in for the host application: REST entity properties read from the stored entity behind the REST entity.
package jetbrains.gap.resource.metadata

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty

/** A property of a [DatabaseEntity] read from its stored entity, under the property's name or the one given to [by]. */
class StoredProperty<T>(private val read: (Entity, String) -> T, private val storedName: String? = null) {
    fun by(storedName: String): StoredProperty<T> = StoredProperty(read, storedName)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
        readIncoming(thisRef, property) { read((thisRef as DatabaseEntity).entity, storedName ?: property.name) }
}

/** A long (0 when not stored). */
fun long(): StoredProperty<Long> = StoredProperty({ e, name -> (e.getProperty(name) as Number?)?.toLong() ?: 0L })

/** A string (null when not stored). */
fun string(): StoredProperty<String?> = StoredProperty({ e, name -> e.getProperty(name) as String? })

/** A string that is always there ("" when not stored). */
fun string_required(): StoredProperty<String> = StoredProperty({ e, name -> e.getProperty(name) as String? ?: "" })

/** A text, stored as a blob (or as a string property). */
fun text(): StoredProperty<String?> = StoredProperty({ e, name -> e.getBlobString(name) ?: e.getProperty(name) as String? })
