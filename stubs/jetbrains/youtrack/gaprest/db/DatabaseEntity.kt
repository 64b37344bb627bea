// Stand-in for the host application: a REST entity over a stored entity.
package jetbrains.youtrack.gaprest.db

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Entity as RestEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/** A REST entity showing the stored [entity]; its id is the stored entity's id. */
open class DatabaseEntity : RestEntity() {
    @get:JsonIgnore
    lateinit var entity: Entity

    @get:JsonIgnore
    open val xdEntity: XdEntity
        get() = entity.toXd()

    open val id: String
        get() = entity.toIdString()
}
