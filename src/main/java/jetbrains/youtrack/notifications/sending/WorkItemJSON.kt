/*
 * Describes a time entry by its formatted duration and by fields read from its entity each time
 * they are accessed.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity

class WorkItemJSON(val duration: String, private val entity: Entity) : Value {
    override val type: String get() = "work"
    val entityId: String get() = entity.toIdString()
    /**
     * A missing description becomes an empty string.
     */
    val description: String get() = entity.getBlobString("description").orEmpty()
    /**
     * Reads as 0 when the date is absent or is not a Long.
     */
    val date: Long get() = (entity.getProperty("date") as? Long) ?: 0L
    val workType: String? get() = entity.getLink("type")?.getProperty("name") as? String
}
