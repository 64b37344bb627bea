// Stand-in for the host application: a REST resource listing a sequence of entities.
package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.EntityAccess
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.defaultSecurityFilter

/**
 * GET lists the readable elements of [all] (those whose id contains `query`, when given), paged by
 * `$skip` and `$top`; `{id}` serves one element through [getElementResource].
 */
interface SequenceGetter<T : Any> : Resource<T> {
    val all: Sequence<T>

    fun getElementResource(element: T): Any

    /** Checks that the caller may use this resource at all (answers 403 otherwise). */
    fun assertAccess() {}

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): List<Entity> {
        assertAccess()
        val found = all.filter(defaultSecurityFilter)
            .filter { query.isNullOrBlank() || EntityAccess.idOf(it)?.contains(query, ignoreCase = true) == true }
            .drop(skip ?: 0)
        // Elements are written as they are (by their own class), entities or not.
        @Suppress("UNCHECKED_CAST")
        return (if (top != null && top >= 0) found.take(top) else found).toList() as List<Entity>
    }

    @Path("{id}")
    fun getElementById(@PathParam("id") id: String): Any {
        assertAccess()
        val element = all.firstOrNull { EntityAccess.idOf(it) == id } ?: throw NotFoundException()
        return getElementResource(EntityAccess.readable(element))
    }
}
