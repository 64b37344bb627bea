// Stand-in for the host application: a REST entity property showing the entity a stored link points to.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.readIncoming
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass

/** The target of the stored link named like the property, as a REST entity of class [type] (null when not set). */
fun <T : DatabaseEntity> directed(type: KClass<T>): ReadOnlyProperty<DatabaseEntity, T?> = ReadOnlyProperty { thisRef, property ->
    readIncoming(thisRef, property) { thisRef.entity.getLink(property.name)?.let { XodusDatabase.wrap(type.java, it) } }
}

inline fun <reified T : DatabaseEntity> directed(): ReadOnlyProperty<DatabaseEntity, T?> = directed(T::class)
