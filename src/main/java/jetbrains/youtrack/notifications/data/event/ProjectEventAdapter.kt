/*
 * Single-association adapter for project values, titled Project. Each value is shown by its name,
 * or as null when no project is given.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.persistent.issue.XdProject

class ProjectEventAdapter(event: Event) : SingleAssociationEventAdapter<XdProject>(event, XdProject) {

    override val name = TITLE

    override fun getValuePresentation(value: XdProject?) = value?.name


    companion object {
        private const val TITLE = "Project"
    }
}
