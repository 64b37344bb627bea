/*
 * Implements the wiki directive, which renders its body through a WikiWriterDecorator so that the
 * body text passes through the markup renderer before it reaches the template output. The markdown
 * parameter chooses Markdown rendering explicitly. Without that parameter, the decorator decides
 * from the context entity given to this instance.
 */
package jetbrains.youtrack.notifications.model

import freemarker.core.Environment
import freemarker.ext.beans.BeansWrapper
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateException
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException

import java.io.IOException

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer

class WikiDirectiveModel(private val context: Entity?) : TemplateDirectiveModel {

    @Throws(TemplateException::class, IOException::class)
    override fun execute(environment: Environment, params: Map<*, *>, array: Array<TemplateModel>, body: TemplateDirectiveBody?) {
        if (array.isNotEmpty()) {
            throw TemplateModelException(WIKI_DIRECTIVE_NAME + localizer.localizedMsg("notifications.directive_doesnt_allow_loop_variables"))
        }
        // Parameters are read only when a body exists, so a missing body fails with a
        // RuntimeException before any parameter check.
        if (body != null) {

            val wrapper = environment.configuration.objectWrapper as BeansWrapper

            val isUsingMarkdown = findParam(params, WIKI_PARAM_NAME, wrapper)
            val out = environment.out

            body.render(WikiWriterDecorator(out, context, isUsingMarkdown))
        } else {
            throw RuntimeException(localizer.localizedMsg("WikiDirectiveModel.Missing_body_in_{0}_directive", WIKI_DIRECTIVE_NAME))
        }
    }

    /**
     * Returns null when no parameters are given, which leaves the choice to the decorator. Once
     * any parameter is present, markdown becomes required. For example, a call with only an
     * unrelated parameter fails with the "missed" error, and so does a markdown value that is a
     * NullModel. A value that does not unwrap to a Boolean fails with the "must be a Boolean"
     * error.
     */
    @Throws(TemplateModelException::class)
    private fun findParam(params: Map<*, *>,
                          name: String,
                          wrapper: BeansWrapper
    ): Boolean? {
        if (params.isEmpty()) {
            return null
        }
        val value = params[name]
        if (null != value && value !is NullModel) {
            try {
                return wrapper.unwrap(value as TemplateModel) as Boolean
            } catch (t: Throwable) {
                throw TemplateModelException(localizer.localizedMsg("WikiDirectiveModel.The_{0}_parameter_must_be_a_Boolean", name))
            }

        } else {
            throw TemplateModelException(localizer.localizedMsg("WikiDirectiveModel.The_{0}_parameter_missed", name))
        }
    }

    companion object {
        const val WIKI_DIRECTIVE_NAME = "wiki"
        const val WIKI_PARAM_NAME = "markdown"
    }
}
