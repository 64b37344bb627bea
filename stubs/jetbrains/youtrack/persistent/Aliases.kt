// Stand-in for the host application: the older names of the user, group and project entities.
package jetbrains.youtrack.persistent

typealias XdUser = jetbrains.youtrack.core.persistent.user.XdUser
typealias XdUserGroup = jetbrains.youtrack.core.persistent.user.XdUserGroup
typealias XdProject = jetbrains.youtrack.core.persistent.issue.XdProject
