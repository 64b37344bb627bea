package jetbrains.youtrack.notifications.controller.loaders

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Registers "notificationTemplateLoader", the loader of the default notification configuration: a global
 * user-defined template wins, then the predefined template in the current user's locale, then the
 * predefined template in the default locale.
 */
@Configuration
class NotificationTemplateLoaderConfiguration {
    @Bean("notificationTemplateLoader")
    fun notificationTemplateLoader(
        @Qualifier("userDefinedTemplateLoader") userDefined: UserDefinedTemplateLoader,
        @Qualifier("compositeLocalizedPredefinedTemplateLoader") localized: CompositeLocalizedPredefinedTemplateLoader,
        @Qualifier("defaultLocaleTemplateLoader") defaultLocale: LocalizedPredefinedTemplateLoader
    ): CascadeTemplateLoader = CascadeTemplateLoader().apply {
        loaders = listOf(userDefined, localized, defaultLocale)
    }
}
