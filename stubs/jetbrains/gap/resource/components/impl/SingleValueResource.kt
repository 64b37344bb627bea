// Stand-in for the host application: serves one entity (GET reads it, POST updates it).
package jetbrains.gap.resource.components.impl

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.EntityAccess
import kotlin.reflect.KClass

abstract class SingleValueResource<T : Any>(val entity: T) {
    abstract val baseType: KClass<out T>

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = EntityAccess.readable(entity)

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun post(body: Entity): Any = EntityAccess.update(entity, body)
}
