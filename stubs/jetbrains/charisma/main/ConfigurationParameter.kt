// Stand-in for the host application: its configuration parameters, read from Java system properties.
package jetbrains.charisma.main

/**
 * Named parameters the host knows; each entry lists the property names it is read under.
 */
enum class ConfigurationParameter(vararg val key: String) {
    ENABLE_NOTIFICATION_REST("jetbrains.youtrack.enableNotificationRest"),
    ENABLE_PERSISTENT_NOTIFICATIONS("jetbrains.youtrack.enablePersistentNotifications"),
    DISABLE_NOTIFICATIONS("jetbrains.youtrack.disableNotifications");

    companion object {
        /** The value of the system property [name], or null when it is not set. */
        @JvmStatic
        fun getParameter(name: String): String? = System.getProperty(name)
    }
}
