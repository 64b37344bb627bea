/*
 * Publishes NotificationSupplement as a Spring-managed JAX-RS resource at
 * admin/notificationSupplement. GET returns the singleton, POST applies a posted entity to it, and
 * any further path segment is resolved as a sub-resource through the delegate-based getter. Each
 * override only adds JAX-RS annotations where needed and passes the call on to the superclass.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import kotlin.reflect.KClass
import org.springframework.stereotype.Component

@Component
@Path("admin/notificationSupplement")
class NotificationSupplementResource : SingletonRootEntityResource<NotificationSupplement>, DelegateBasedSubResourceGetter<NotificationSupplement> {
    override val baseType: KClass<out NotificationSupplement>
        get() = NotificationSupplement::class

    /**
     * A new instance is built for each request. isGranular still shows the current stored value,
     * because it reads the management entity.
     */
    override fun doGet(): NotificationSupplement {
        return NotificationSupplement()
    }

    @GET
    @Produces("application/json")
    override fun getEntity(): Entity {
        return super.getEntity()
    }

    override fun doApply(entity: NotificationSupplement): NotificationSupplement {
        return super.doApply(entity)
    }

    @POST
    @Produces("application/json")
    override fun post(entity: Entity): Entity {
        return super.post(entity)
    }

    override fun doGetSubResource(path: String): Any {
        return super.doGetSubResource(path)
    }

    /**
     * A single path segment, for example "preview", is passed on to delegate-based sub-resource
     * lookup.
     */
    @Path("{path}")
    override fun getSubResource(@PathParam("path") path: String): Any {
        return super.getSubResource(path)
    }
}
