// Stand-in for the host application: serves one entity and, under `{path}`, its properties.
package jetbrains.gap.resource.components.impl.delegate

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.EntityAccess

/** GET reads the entity; `{path}` serves its property of that name the same way (read-only). */
open class ReadOnlyEntityWithSubResources(val entity: Any) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = EntityAccess.readable(entity)

    @Path("{path}")
    open fun getSubResource(@PathParam("path") path: String): Any =
        ReadOnlyEntityWithSubResources(EntityAccess.subEntity(EntityAccess.readable(entity), path))
}

/** Like [ReadOnlyEntityWithSubResources], and POST applies the body to the entity (or property). */
class EntityWithSubResources(entity: Any) : ReadOnlyEntityWithSubResources(entity) {
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun post(body: Entity): Any = EntityAccess.update(entity, body)

    @Path("{path}")
    override fun getSubResource(@PathParam("path") path: String): Any =
        EntityWithSubResources(EntityAccess.subEntity(EntityAccess.readable(entity), path))
}

/** Serves this entity: GET, POST and its properties as sub-resources. */
fun <T : Any> T.singleValueWithSubResources(): Any = EntityWithSubResources(this)
