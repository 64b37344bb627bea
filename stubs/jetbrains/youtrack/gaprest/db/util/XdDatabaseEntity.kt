// Stand-in for the host application: a REST entity over a stored entity, seen through its typed wrapper.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class XdDatabaseEntity : DatabaseEntity()
