// Stand-in for the host application: the accessor of its notification settings.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.XdNotificationsConfig

val xdNotificationsConfig: XdNotificationsConfig
    get() = XdNotificationsConfig.get()
