// Stand-in for the host application: the accessor of its notification settings (function form).
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.XdNotificationsConfig

fun getXdNotificationsConfig(): XdNotificationsConfig = xdNotificationsConfig
