// Stand-in for the host application: serves one entity read-only.
package jetbrains.gap.resource.components.impl

import javax.ws.rs.GET
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.EntityAccess

open class ReadOnlyEntity(val entity: Any) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = EntityAccess.readable(entity)
}
