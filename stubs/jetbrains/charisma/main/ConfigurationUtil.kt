// Stand-in for the host application: facts about the installation.
package jetbrains.charisma.main

object ConfigurationUtil {
    /** Whether this installation is hosted by the vendor (the setting "jetbrains.youtrack.hosted"). */
    @JvmStatic
    fun isYoutrackHosted(): Boolean = java.lang.Boolean.getBoolean("jetbrains.youtrack.hosted")
}
