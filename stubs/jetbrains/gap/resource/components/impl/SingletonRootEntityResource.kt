// Stand-in for the host application: a root REST resource serving one entity (GET reads it, POST updates it).
package jetbrains.gap.resource.components.impl

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.EntityAccess
import jetbrains.gap.resource.Resource
import kotlin.reflect.KClass

interface SingletonRootEntityResource<T : Entity> : Resource<T> {
    val baseType: KClass<out T>

    /** The entity served; null answers 404. */
    fun doGet(): T?

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getEntity(): Entity = EntityAccess.readable(doGet() ?: throw NotFoundException())

    /** Called with the entity after a POST applied the body to it; gives the entity answered. */
    fun doApply(entity: T): T = entity

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun post(entity: Entity): Entity = doApply(EntityAccess.update(doGet() ?: throw NotFoundException(), entity))
}
