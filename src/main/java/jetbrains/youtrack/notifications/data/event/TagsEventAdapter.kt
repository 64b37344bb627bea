/*
 * Presents changes to issue tag links, formatting each XdIssueTag by its name and giving the
 * change the constant heading "Tags".
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.persistent.XdIssueTag

class TagsEventAdapter(event: Event) : EntityAssociationEventAdapter<XdIssueTag>(event, XdIssueTag) {
    override fun getEntityPresentation(entity: XdIssueTag): String? {
        return entity.name
    }

    override val name: String = TITLE

    companion object {
        private const val TITLE = "Tags"
    }
}
