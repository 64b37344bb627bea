/*
 * Exposes a durability job processor and its stored state as an entity that admins can read and
 * update. Neither property is stored directly. `enabled` mirrors and drives whether the processor
 * runs, and `reset` reports emptiness and clears the stored state. Subclasses supply the processor
 * and the emptiness check. `updateFrom` applies incoming values in a fixed order.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.persistence.XdDurability
import kotlin.reflect.KProperty
import kotlinx.dnq.toXd

abstract class Durability : DatabaseEntity(), Secured {
    override val xdEntity: XdDurability
        get() = entity.toXd()

    /**
     * Computed on each read from the processor, so it reflects a stop triggered elsewhere as well
     * as one made through this property.
     */
    var enabled: Boolean by delegate {
        object : PropertyDelegate<Durability, Boolean>() {
            override fun getValue(thisRef: Durability, property: KProperty<*>): Boolean {
                return !durabilityProcessor.isStopped
            }

            override fun setValue(thisRef: Durability, property: KProperty<*>, value: Boolean) {
                if (value)
                    durabilityProcessor.startDurability()
                else
                    durabilityProcessor.stopDurability("rest call")
            }
        }
    }

    // Reads as true when there is nothing pending; setting true resets the durability state
    var reset: Boolean by delegate {
        object : PropertyDelegate<Durability, Boolean>() {
            override fun getValue(thisRef: Durability, property: KProperty<*>): Boolean {
                return isEmpty()
            }

            override fun setValue(thisRef: Durability, property: KProperty<*>, value: Boolean) {
                // Assigning false does nothing, so the reset only runs when a client sends true.
                if (value)
                    thisRef.xdEntity.reset("manual call via rest api")
            }
        }
    }

    protected abstract val durabilityProcessor: DurabilityJobProcessor

    protected abstract fun isEmpty(): Boolean

    override fun updateFrom(that: Entity) {
        // `enabled` is applied before `reset`, so a start or stop in the same update happens
        // before any reset.
        apply(that, Durability::enabled)
        apply(that, Durability::reset)
    }

    override fun canAccess(): Boolean {
        // Reading needs ADMIN_READ_APP, while updating below needs the separate ADMIN_UPDATE_APP.
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }

    override fun canUpdate(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }
}
