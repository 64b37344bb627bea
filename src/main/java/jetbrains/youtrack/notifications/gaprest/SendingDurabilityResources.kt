/*
 * Serves the single sending-durability record at admin/sendingDurability as a singleton root
 * resource, wrapping the stored XdSendingDurability entity in the SendingDurability view.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.Path

import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.notifications.persistence.XdSendingDurability

import org.springframework.stereotype.Component

import kotlin.reflect.KClass

@Component
@Path("admin/sendingDurability")
class SendingDurabilityResources : SingletonRootEntityResource<SendingDurability> {

    /**
     * Tells the framework to expose the result as SendingDurability.
     */
    override val baseType: KClass<out SendingDurability>
        get() = SendingDurability::class

    /**
     * Always wraps the single stored durability record, so it never returns null.
     */
    override fun doGet(): SendingDurability? {
        return XodusDatabase.wrap(SendingDurability::class.java, XdSendingDurability.get().entity)
    }
}
