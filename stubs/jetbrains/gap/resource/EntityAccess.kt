// Stand-in for the host application: the access checks and lookups its REST resources share.
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.metadata.DelegateProvider
import kotlin.reflect.full.memberProperties

object EntityAccess {
    /** [entity] when the caller may read it; 403 otherwise. */
    fun <T : Any> readable(entity: T): T {
        if (entity is Secured && !entity.canAccess()) throw ForbiddenException()
        return entity
    }

    /** Applies the posted [body] to [entity] when the caller may change it; 403 otherwise. */
    fun <T : Any> update(entity: T, body: Entity): T {
        if (entity is Secured && !(entity.canAccess() && entity.canUpdate())) throw ForbiddenException()
        @Suppress("UNCHECKED_CAST")
        (entity as? DelegateProvider<Entity>)?.updateFrom(body) ?: throw ForbiddenException()
        return entity
    }

    /** The value of the property [name] of [entity] (404 when there is none or it is null). */
    fun subEntity(entity: Any, name: String): Any =
        entity::class.memberProperties.firstOrNull { it.name == name }?.getter?.call(entity) ?: throw NotFoundException()

    /** The id of an entity: its "id" property (getId()), or null when it has none. */
    fun idOf(entity: Any): String? =
        entity.javaClass.methods.firstOrNull { it.name == "getId" && it.parameterCount == 0 }?.invoke(entity)?.toString()
}
