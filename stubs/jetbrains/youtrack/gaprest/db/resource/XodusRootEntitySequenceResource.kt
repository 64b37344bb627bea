// Stand-in for the host application: a root REST resource listing stored entities of one type.
package jetbrains.youtrack.gaprest.db.resource

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.EntityAccess
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping

/**
 * GET lists [getAll] (by default every stored entity of the mapped type) that [securityFilter] keeps,
 * paged by `$skip` and `$top` ([defaultTopValue] when not given); `{id}` serves one of them.
 */
abstract class XodusRootEntitySequenceResource(
    val storeProvider: () -> TransientEntityStore,
    val typeMapping: SimpleTypeMapping<*>,
    val securityFilter: (Any) -> Boolean
) {
    open val defaultTopValue: Int = -1

    open fun getAll(): Sequence<DatabaseEntity> =
        typeMapping.entityType.all().entityIterable.asSequence().map { typeMapping.wrap(it) }

    /** Checks that the caller may use this resource at all (answers 403 otherwise). */
    open fun assertAccess() {}

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): List<DatabaseEntity> {
        assertAccess()
        val found = getAll().filter(securityFilter).drop(skip ?: 0)
        val limit = top ?: defaultTopValue
        return (if (limit >= 0) found.take(limit) else found).toList()
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    fun getElementById(@PathParam("id") id: String): DatabaseEntity {
        assertAccess()
        return EntityAccess.readable(getAll().firstOrNull { it.id == id } ?: throw NotFoundException())
    }
}
