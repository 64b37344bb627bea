/*
 * Presents voter association changes, showing each XdUser by its visible name under the fixed
 * heading "Voters".
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.core.persistent.user.XdUser

class VotersEventAdapter (event: Event) : EntityAssociationEventAdapter<XdUser>(event, XdUser) {


    override fun getEntityPresentation(entity: XdUser): String =
        entity.visibleName

    override val name: String = TITLE

    companion object {
        private const val TITLE = "Voters"
    }
}
