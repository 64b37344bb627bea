/*
 * Publishes the notification data refactorings as a Spring bean: this configuration class builds
 * one RefactoringList and sets its refactorings property to a list holding a new instance of each
 * of four XdRefactoring subclasses.
 */
package jetbrains.youtrack.notifications.refactoring

import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.youtrack.refactoring.XdRefactoring

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class NotificationsRefactoringsList {

    @Bean
    open fun getNotificationsRefactorings(): RefactoringList = RefactoringList().apply {
        refactorings = listOf<XdRefactoring>(
                RefactoringCleanupLinksInDurability(),
                RefactoringTurnOnPersistentNotifications(),
                RefactoringTurnOnNotificationRest(),
                RefactoringDisableGranularScheme()
        )
    }
}
