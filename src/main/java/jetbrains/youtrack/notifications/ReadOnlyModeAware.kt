/*
 * Tells notification jobs to skip only when the instance is read-only and the skip parameter
 * equals exactly "true".
 */
package jetbrains.youtrack.notifications

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.isReadonly

object ReadOnlyModeAware {
    private const val SKIP_JOBS_KEY = "jetbrains.youtrack.notifications.skipInReadOnlyMode"

    fun shouldSkipJob(): Boolean =
        isReadonly() && "true" == ConfigurationParameter.getParameter(SKIP_JOBS_KEY)

}
