/*
 * Exposes notification templates as a read-only REST collection under admin/notificationTemplates.
 * The `all` getter wraps each entry of notificationPool.allTemplates in a NotificationTemplate.
 * GET and lookup by id both delegate to the SequenceGetter superclass, which works from that
 * sequence.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources
import org.springframework.stereotype.Component

@Component
@Path("admin/notificationTemplates")
class NotificationTemplatesResource :
        SequenceGetter<NotificationTemplate> {
    /**
     * A custom getter, so a fresh list is built from the pool on every access rather than cached.
     */
    override val all: Sequence<NotificationTemplate> get() =
            notificationPool.allTemplates.map { NotificationTemplate(it) }.asSequence()

    override fun getElementResource(element: NotificationTemplate) = element.singleValueWithSubResources()

    /**
     * The backslash stops Kotlin from reading $skip and $top as string templates, so the bound
     * query parameter names are literally $skip and $top.
     */
    @GET
    @Produces("application/json")
    override fun get(
            @QueryParam("query") query: String?,
            @QueryParam("\$skip") skip: Int?,
            @QueryParam("\$top") top: Int?): List<Entity> =
            super.get(query, skip, top)

    @Path("{id}")
    override fun getElementById(@PathParam("id") id: String): Any {
        return super.getElementById(id)
    }
}
