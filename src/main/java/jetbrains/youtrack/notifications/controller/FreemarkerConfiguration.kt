/*
 * Builds the Freemarker configuration for notification templates as a Spring service. The
 * constructor sets fixed options. Spring then injects the object wrapper and template loader
 * through the overridden setters, which exist only to carry the @Resource names. After injection,
 * loadSharedData registers the shared directives. It also exposes the static members of each
 * extension class under the extension's name.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.cache.TemplateLoader
import freemarker.core.TemplateClassResolver
import freemarker.template.Configuration
import freemarker.template.DefaultObjectWrapper
import freemarker.template.ObjectWrapper
import freemarker.template.TemplateHashModel
import freemarker.template.TemplateModelException

import javax.annotation.PostConstruct
import javax.annotation.Resource

import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.youtrack.api.notifications.NotificationConfigurationExtension
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.notifications.model.DiffDirectiveModel
import jetbrains.youtrack.notifications.model.L10nDirectiveModel
import jetbrains.youtrack.notifications.model.StacktraceDirectiveModel
import jetbrains.youtrack.notifications.model.WikiDirectiveModel

import mu.KLogging

import org.springframework.stereotype.Service

@LocalScoped
@Service(value = "defaultNotificationTemplateConfiguration")
class FreemarkerConfiguration @JvmOverloads constructor(
        val displayName: String = "Notification",
        @field:Resource
        var extensions: List<NotificationConfigurationExtension> = emptyList()
) : Configuration() {

    companion object : KLogging();

    /**
     * The override adds nothing but the annotation, so Spring injects the named wrapper bean
     * through the normal setter.
     */
    @Resource(name = "freemarkerObjectWrapper")
    override fun setObjectWrapper(objectWrapper: ObjectWrapper?) {
        super.setObjectWrapper(objectWrapper)
    }

    @Resource(name = "notificationTemplateLoader")
    override fun setTemplateLoader(templateLoader: TemplateLoader?) {
        super.setTemplateLoader(templateLoader)
    }

    /**
     * Runs at construction, before any injected setter, so these settings must not depend on the
     * wrapper or loader.
     */
    init {
        locale = ApplicationMetaDataImpl.getLocale()
        // templates may not instantiate any class via ?new
        newBuiltinClassResolver = TemplateClassResolver.ALLOWS_NOTHING_RESOLVER
        defaultEncoding = "UTF-8"
        // Templates are looked up by their exact name, without locale suffixes being tried.
        localizedLookup = false
        // With zero delay, the template cache checks the loader for a changed template on every
        // getTemplate call.
        templateUpdateDelayMilliseconds = 0
        // Template errors are handed to this handler, which writes a marker into the output.
        templateExceptionHandler = NotificationExceptionHandler()
    }

    /**
     * Runs after injection, so objectWrapper and extensions are set when extend reads them.
     */
    @PostConstruct
    fun loadSharedData() {
        setSharedVariable("wiki", WikiDirectiveModel(null))
        setSharedVariable("l10n", L10nDirectiveModel())
        setSharedVariable("diff", DiffDirectiveModel())
        setSharedVariable("stacktrace", StacktraceDirectiveModel())

        for (extension in extensions) {
            extend(this, extension)
        }

        logger.info { "Finished initialization of \"$displayName\" freemarker configuration" }
    }

    /**
     * Requires the object wrapper to be a DefaultObjectWrapper; any other type fails the cast.
     */
    private fun extend(configuration: Configuration, extension: NotificationConfigurationExtension) {
        val wrapper = configuration.objectWrapper as DefaultObjectWrapper
        val staticModels = wrapper.staticModels
        try {
            // staticModels yields a hash of the class's static fields and methods, so templates
            // call them as refName.member.
            val tp = staticModels[extension.clazz.name] as TemplateHashModel
            configuration.setSharedVariable(extension.refName, tp)
        } catch (tme: TemplateModelException) {
            // A failing extension is logged and skipped, and the remaining extensions are still
            // registered.
            logger.error(tme) { "Could not load ${extension.clazz.name} class to freemarker configuration \"${configuration.javaClass.name}\"" }
        }

    }
}
