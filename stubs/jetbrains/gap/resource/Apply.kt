// Stand-in for the host application: copying posted properties onto a REST entity.
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.EntityJson
import kotlin.reflect.KMutableProperty1

/**
 * Sets [property] of this entity to its value in the posted entity [that], when the body carries it.
 * A property the caller may not change ([Secured.canUpdateProperty]) answers 403.
 */
fun <T : DelegateProvider<*>, V> T.apply(that: Entity, property: KMutableProperty1<T, V>) {
    val json = that.incoming ?: return
    if (!json.has(property.name)) return
    if (this is Secured && !canUpdateProperty(property)) {
        throw ForbiddenException("You may not change ${property.name}")
    }
    @Suppress("UNCHECKED_CAST")
    property.set(this, EntityJson.convert(json.get(property.name), property.returnType) as V)
}
