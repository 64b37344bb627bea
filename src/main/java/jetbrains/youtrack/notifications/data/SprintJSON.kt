/*
 * Serializes a sprint as a "sprint" value with its id, plus the id and name of the agile entity it
 * links to.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.notifications.sending.Value
import jetbrains.exodus.entitystore.Entity

class SprintJSON(
    val name: String,
    private val entity: Entity,
    private val agile: Entity? = entity.getLink("agile")
) : Value {
    override val type: String
        get() {
            return "sprint"
        }

    @Suppress("unused")
    val entityId: String
        get() {
            return entity.toIdString()
        }

    @Suppress("unused")
    val agileName: String?
        get() {
            return agile?.getProperty("name") as? String
        }


    @Suppress("unused")
    val agileId: String?
        get() {
            return agile?.toIdString()
        }
}
