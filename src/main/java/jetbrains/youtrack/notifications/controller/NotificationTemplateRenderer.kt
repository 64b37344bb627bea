/*
 * Renders a notification template to a string by asking the injected provider for the Freemarker
 * configuration of an optional project, loading the template by id and passing it with the data to
 * a contextual renderer. The public three-argument render never throws, because any failure is
 * turned into the returned text.
 */
package jetbrains.youtrack.notifications.controller

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import javax.annotation.Resource
import org.springframework.stereotype.Service

@Service("templateRenderer")
@LocalScoped
class NotificationTemplateRenderer {

    private val contextualRenderer: ContextualTemplateRenderer = ContextualTemplateRenderer()

    @Resource
    private lateinit var configurationProvider: NotificationFreemarkerConfigurationProvider

    fun render(data: Map<*, *>, templateId: String, project: XdProject? = null): String {
        return try {
            tryToRender(data, templateId, project);
        } catch (throwable: Throwable) {
            // The error text replaces the rendered output. A null message falls back to the
            // exception class name, so the result is never null.
            throwable.message ?: throwable.javaClass.name
        }
    }

    /**
     * Unlike render, this public overload lets exceptions reach the caller, and it always uses the
     * configuration for a null project.
     */
    fun tryToRender(data: Map<*,*>, templateId: String) = tryToRender(data, templateId, null)

    private fun tryToRender(data: Map<*,*>, templateId: String, project: XdProject?): String {
        val template = configurationProvider.getConfiguration(project).getTemplate(templateId)
        return contextualRenderer.render(template, data)
    }
}
