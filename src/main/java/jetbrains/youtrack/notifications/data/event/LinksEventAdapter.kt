/*
 * Association adapter for issue-link changes. It names the change after the link role with its
 * first letter capitalized and shows each linked issue by its readable id.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.EntityAssociationEventAdapter
import jetbrains.youtrack.persistent.XdIssue

import org.apache.commons.lang.StringUtils

class LinksEventAdapter(event: Event,
                        private val linkRole: String)
    : EntityAssociationEventAdapter<XdIssue>(event, XdIssue) {

    override val name: String get() = StringUtils.capitalize(linkRole)

    override fun getEntityPresentation(entity: XdIssue): String? = entity.idReadable
}
