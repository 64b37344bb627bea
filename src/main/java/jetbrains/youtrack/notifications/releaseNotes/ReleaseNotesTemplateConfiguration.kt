/*
 * Configures the Freemarker setup that the release-notes renderer fetches under the bean name
 * releaseNotesTemplateConfiguration. init runs after construction and must finish before any
 * template is loaded.
 */
package jetbrains.youtrack.notifications.releaseNotes

import javax.annotation.PostConstruct

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.sending.getBean
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.notifications.controller.FreemarkerConfiguration
import jetbrains.youtrack.notifications.controller.NotificationExceptionHandler

import kotlin.text.Charsets

import org.springframework.stereotype.Service

@LocalScoped
@Service("releaseNotesTemplateConfiguration")
open class ReleaseNotesTemplateConfiguration : FreemarkerConfiguration("Release Notes") {
    companion object {
        private const val TEMPLATE_FOLDER = "/templates"
    }

    @PostConstruct
    fun init() {
        // Templates resolve from the classpath under /templates.
        setClassForTemplateLoading(javaClass, TEMPLATE_FOLDER)
        objectWrapper = getBean("freemarkerObjectWrapper")
        // With localized lookup off, only the exact template name is searched. With a zero update
        // delay, template sources are rechecked on every fetch.
        localizedLookup = false
        templateUpdateDelayMilliseconds = 0
        defaultEncoding = Charsets.UTF_8.displayName()
        templateExceptionHandler = NotificationExceptionHandler()
    }
}
