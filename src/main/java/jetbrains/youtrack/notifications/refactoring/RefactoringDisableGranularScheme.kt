/*
 * Turns off the deprecated notification scheme by setting useDeprecatedNotificationScheme to false
 * on the XdNotificationManagement object, gated on a feature flag.
 */
package jetbrains.youtrack.notifications.refactoring

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring

class RefactoringDisableGranularScheme : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        XdNotificationManagement.get().useDeprecatedNotificationScheme = false
    }

    override fun shouldApply(meta: XdApplicationMetaData): Boolean {
        // The bean is looked up by name and cast, so a bean of another type throws
        // ClassCastException here.
        return (ServiceLocator.getBean("disableGranularNotificationsFeatureFlag") as FeatureFlag).isEnabled
    }
}
