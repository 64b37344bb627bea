// Stand-in for the host application: serves the entity-valued properties of a resource's entity as sub-resources.
package jetbrains.gap.resource.components.impl

import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import jetbrains.gap.resource.EntityAccess
import jetbrains.gap.resource.components.impl.delegate.EntityWithSubResources

/** `{path}` serves the property named so of the entity [doGet] gives (GET reads it, POST updates it). */
interface DelegateBasedSubResourceGetter<T : Any> {
    fun doGet(): T?

    fun doGetSubResource(path: String): Any =
        EntityWithSubResources(EntityAccess.subEntity(EntityAccess.readable(doGet() ?: throw NotFoundException()), path))

    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any = doGetSubResource(path)
}
