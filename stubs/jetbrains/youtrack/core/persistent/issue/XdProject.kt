// Stand-in for the host application: the project entity.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()

    /** The project's own sender address and name for notification emails, and its Reply-To. */
    var fromEmail by xdStringProp()
    var fromPersonal by xdStringProp()
    var replyToEmail by xdStringProp()
}
