/*
 * REST view of an open notification: sender address and name, a required recipients string, and
 * optional CC addresses, backed by the typed XdOpenNotification entity.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import kotlinx.dnq.toXd

open class OpenNotification : Notification() {
    override val xdEntity: XdOpenNotification get() {
        return entity.toXd()
    }

    open val fromEmail: String? by string()
    open val fromPersonal: String? by string()
    open val toEmails: String by string_required()
    open val ccEmails: String? by string()
}
