// Stand-in for the host application: the time tracking settings of projects.
package jetbrains.charisma.timeTracking

import jetbrains.exodus.entitystore.Entity

/** A project that tracks time names the custom field holding the spent time in its link "spentTimeField". */
class TimeTrackingProvider {
    fun isTimeTrackingSpentTime(project: Entity, prototype: Entity): Boolean =
        project.getLink(SPENT_TIME_FIELD) == prototype

    companion object {
        const val SPENT_TIME_FIELD = "spentTimeField"
    }
}

val timeTrackingProvider: TimeTrackingProvider = TimeTrackingProvider()
