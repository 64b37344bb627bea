/*
 * Serves admin/analysisDurability as a singleton resource. doGet wraps the entity of
 * XdNotificationDurability.get() as an AnalysisDurability, the type that baseType names.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.Path

import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import kotlin.reflect.KClass
import org.springframework.stereotype.Component

@Component
@Path("admin/analysisDurability")
open class AnalysisDurabilityResources : SingletonRootEntityResource<AnalysisDurability> {
    override val baseType: KClass<out AnalysisDurability>
        get() = AnalysisDurability::class

    override fun doGet(): AnalysisDurability? =
        XodusDatabase.wrap(AnalysisDurability::class.java, XdNotificationDurability.get().entity)
}
