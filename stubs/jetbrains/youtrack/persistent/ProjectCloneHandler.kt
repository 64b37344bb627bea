// Stand-in for the host application: plug-in step of cloning a project.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject

/** Copies a plug-in's data of [clone]'s source project to the new project. */
interface ProjectCloneHandler {
    /** What must be copied before this handler runs. */
    enum class Prerequisites { NONE }

    val prerequisites: Prerequisites

    fun clone(source: XdProject, target: XdProject)
}
