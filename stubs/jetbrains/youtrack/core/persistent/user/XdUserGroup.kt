// Stand-in for the host application: the user group entity.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    val users by xdLink0_N(XdUser)
}
