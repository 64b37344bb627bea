/*
 * Exposes a project entity's id and names as read-only properties.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.exodus.entitystore.Entity

class ProjectJSON(private val project: Entity) {
    val entityId: String get() = project.id.toString()
    /**
     * The safe cast yields null when the property is missing or is not a string.
     */
    val name: String? get() = project.getProperty("name") as? String
    val shortName: String? get() = project.getProperty("shortName") as? String
}
