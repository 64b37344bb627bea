/*
 * Flattens a project entity into its id, name and short name for JSON.
 */
package jetbrains.youtrack.notifications.data

import com.fasterxml.jackson.annotation.JsonCreator
import jetbrains.exodus.entitystore.Entity

class ProjectJSON(project: Entity?) {
    @JsonCreator
    constructor() : this(null)

    @Suppress("unused")
    val entityId: String = "${project?.id}"

    @Suppress("unused")
    val name: String? = project?.getProperty("name") as? String

    @Suppress("unused")
    val shortName: String? = project?.getProperty("shortName") as? String
}
