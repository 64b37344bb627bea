/*
 * Describes a sprint value by its own id and by its agile board's name and id.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity

class SprintJSON(
    val name: String,
    private val entity: Entity,
    private val agile: Entity? = entity.getLink("agile")
) : Value {
    override val type: String get() = "sprint"
    val entityId: String get() = entity.toIdString()
    /**
     * Null when there is no board link or its name is not a string.
     */
    val agileName: String? get() = agile?.getProperty("name") as? String
    val agileId: String? get() = agile?.toIdString()
}
