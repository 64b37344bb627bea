/*
 * Presents tag association changes for notifications, showing each XdIssueTag by its name under
 * the fixed heading "Tags".
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.persistent.XdIssueTag

class StarEventAdapter(event: Event) : EntityAssociationEventAdapter<XdIssueTag>(event, XdIssueTag) {
    override fun getEntityPresentation(entity: XdIssueTag): String? {
        return entity.name
    }

    override val name: String = TITLE

    companion object {
        private const val TITLE = "Tags"
    }
}
