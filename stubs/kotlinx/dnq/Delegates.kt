// Stand-in for the host application: property and link delegates of typed entities.
package kotlinx.dnq

import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.exodus.database.LinkPolicy
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdLinkQuery
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A simple property stored under [dbName] (the Kotlin property name when null). */
open class XdPropertyDelegate<R : XdEntity, T>(
    private val dbName: String?,
    private val read: (Comparable<*>?) -> T,
    private val write: (T) -> Comparable<*>?
) : ReadWriteProperty<R, T> {
    override fun getValue(thisRef: R, property: KProperty<*>): T = read(thisRef.entity.getProperty(dbName ?: property.name))

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName ?: property.name
        val stored = write(value)
        if (stored == null) thisRef.entity.deleteProperty(name) else thisRef.entity.setProperty(name, stored)
    }
}

/** A text stored as a blob under [dbName] (the Kotlin property name when null). */
open class XdBlobStringDelegate<R : XdEntity, T : String?>(private val dbName: String?, private val default: () -> T) :
    ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T =
        (thisRef.entity.getBlobString(dbName ?: property.name) as T?) ?: default()

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName ?: property.name
        if (value == null) thisRef.entity.deleteBlob(name) else thisRef.entity.setBlobString(name, value)
    }
}

/**
 * Only CASCADE reaches the store's link policy, so FAIL deletes as CLEAR does in this stub, unlike
 * Xodus-DNQ, where FAIL refuses to delete an entity while the link exists.
 */
private fun registerPolicy(owner: Entity, name: String, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy) {
    (owner.let { (it as? jetbrains.exodus.database.TransientEntity)?.store } as? InMemoryEntityStore)
        ?.registerLinkPolicy(owner.type, name, LinkPolicy(onDelete == OnDeletePolicy.CASCADE, onTargetDelete == OnDeletePolicy.CASCADE))
}

/** A link to at most one entity of [targetType]. */
open class XdToOneLinkDelegate<R : XdEntity, T : XdEntity?>(
    private val targetType: XdEntityType<*>,
    private val dbName: String?,
    private val required: Boolean,
    private val onDelete: OnDeletePolicy,
    private val onTargetDelete: OnDeletePolicy
) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val name = dbName ?: property.name
        registerPolicy(thisRef.entity, name, onDelete, onTargetDelete)
        val target = thisRef.entity.getLink(name)
        if (target == null) {
            if (required) throw IllegalStateException("Required link ${thisRef.entity.type}.$name is not set for ${thisRef.entity}")
            return null as T
        }
        return targetType.wrap(target) as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName ?: property.name
        registerPolicy(thisRef.entity, name, onDelete, onTargetDelete)
        thisRef.entity.setLink(name, value?.entity)
    }
}

/** A link to any number of entities of [targetType]. */
open class XdToManyLinkDelegate<R : XdEntity, T : XdEntity>(
    private val targetType: XdEntityType<T>,
    private val dbName: String?,
    private val onDelete: OnDeletePolicy,
    private val onTargetDelete: OnDeletePolicy
) : ReadWriteProperty<R, XdMutableQuery<T>> {
    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> {
        val name = dbName ?: property.name
        registerPolicy(thisRef.entity, name, onDelete, onTargetDelete)
        return XdLinkQuery(thisRef.entity, name, targetType)
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: XdMutableQuery<T>) {
        val name = dbName ?: property.name
        val targets = value.entityIterable.toList()
        thisRef.entity.deleteLinks(name)
        targets.forEach { thisRef.entity.addLink(name, it) }
    }
}

fun <R : XdEntity> xdStringProp(dbName: String? = null): ReadWriteProperty<R, String?> =
    XdPropertyDelegate(dbName, { it as String? }, { it })

/**
 * The unique flag is ignored in this stub, so a duplicate value is stored, unlike Xodus-DNQ, which
 * rejects it when the transaction flushes.
 */
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null, unique: Boolean = false, trimmed: Boolean = false): ReadWriteProperty<R, String> =
    XdPropertyDelegate(dbName, { (it as String?) ?: "" }, { if (trimmed) it.trim() else it })

fun <R : XdEntity> xdLongProp(dbName: String? = null): ReadWriteProperty<R, Long> =
    XdPropertyDelegate(dbName, { (it as Number?)?.toLong() ?: 0L }, { it })

fun <R : XdEntity> xdNullableLongProp(dbName: String? = null): ReadWriteProperty<R, Long?> =
    XdPropertyDelegate(dbName, { (it as Number?)?.toLong() }, { it })

fun <R : XdEntity> xdIntProp(dbName: String? = null): ReadWriteProperty<R, Int> =
    XdPropertyDelegate(dbName, { (it as Number?)?.toInt() ?: 0 }, { it })

fun <R : XdEntity> xdNullableIntProp(dbName: String? = null): ReadWriteProperty<R, Int?> =
    XdPropertyDelegate(dbName, { (it as Number?)?.toInt() }, { it })

fun <R : XdEntity> xdBooleanProp(dbName: String? = null): ReadWriteProperty<R, Boolean> =
    XdPropertyDelegate(dbName, { (it as Boolean?) ?: false }, { it })

fun <R : XdEntity> xdBlobStringProp(dbName: String? = null): ReadWriteProperty<R, String?> =
    XdBlobStringDelegate(dbName) { null }

fun <R : XdEntity> xdRequiredBlobStringProp(dbName: String? = null): ReadWriteProperty<R, String> =
    XdBlobStringDelegate(dbName) { "" }

fun <R : XdEntity, T : XdEntity> xdLink0_1(
    entityType: XdEntityType<T>,
    dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
    onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
): ReadWriteProperty<R, T?> = XdToOneLinkDelegate(entityType, dbPropertyName, false, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1(
    entityType: XdEntityType<T>,
    dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
    onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
): ReadWriteProperty<R, T> = XdToOneLinkDelegate(entityType, dbPropertyName, true, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(
    entityType: XdEntityType<T>,
    dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
    onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
): ReadWriteProperty<R, XdMutableQuery<T>> = XdToManyLinkDelegate(entityType, dbPropertyName, onDelete, onTargetDelete)
