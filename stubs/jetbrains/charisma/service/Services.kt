// Stand-in for the host application: its user profile and location services.
package jetbrains.charisma.service

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.plugin.XdUserProfileService

val userProfileService: XdUserProfileService = XdUserProfileService()

/** Where the application is reached from outside. */
class LocationService {
    /** The base URL of the notification settings, without a trailing slash. */
    @get:JvmName("absolutePathValue")
    val absolutePath: String
        get() = xdNotificationsConfig.baseUrl.trimEnd('/')

    fun getAbsolutePath(): String = absolutePath

    /** The absolute URL of [path] (which starts with "/"); the application asks for a login there when needed. */
    fun getAbsoluteUrlWithAuth(path: String): String = absolutePath + path
}

val locationService: LocationService = LocationService()
