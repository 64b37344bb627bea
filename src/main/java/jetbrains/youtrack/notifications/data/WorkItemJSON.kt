/*
 * Represents a work item as a "work" value with its id, description, date and the name of its
 * linked type.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.Value
import jetbrains.exodus.entitystore.Entity

class WorkItemJSON(
    @Suppress("unused") val duration: String,
    @Suppress("PropertyName") private val entity: Entity
) : Value {
    override val type: String
        get() {
            return "work"
        }

    @Suppress("unused")
    val entityId: String
        get() = entity.toIdString()

    /**
     * A missing description blob gives an empty string.
     */
    @Suppress("unused")
    val description: String
        get() = entity.getBlobString("description") ?: ""

    /**
     * A missing or non-Long date gives 0.
     */
    @Suppress("unused")
    val date: Long
        get() = entity.getProperty("date") as? Long ?: 0

    @Suppress("unused")
    val workType: String?
        get() = (entity.getLink("type")?.getProperty("name") as? String)
}
