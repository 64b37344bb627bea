/*
 * Sets enableRestNotifications from the ENABLE_NOTIFICATION_REST parameter, or to true when that
 * parameter is absent. shouldApply holds whenever the parameter is set, and otherwise only until
 * the refactoring is marked applied.
 */
package jetbrains.youtrack.notifications.refactoring

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring

class RefactoringTurnOnNotificationRest : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        getWasEnabledByKey()?.let {
            xdNotificationsConfig.enableRestNotifications = it
        } ?: run {
            xdNotificationsConfig.enableRestNotifications = true
        }

        markApplied()
    }

    override fun shouldApply(meta: XdApplicationMetaData) =
        getWasEnabledByKey() != null || !isRefactoringApplied(name)

    /**
     * Returns null when the parameter is unset. Any value other than true, in any case, gives
     * false.
     */
    private fun getWasEnabledByKey(): Boolean? =
        ConfigurationParameter.getParameter(ConfigurationParameter.ENABLE_NOTIFICATION_REST.key[0])?.toBoolean()
}
