/*
 * Implements the stacktrace directive, which writes the stack trace of a Throwable, passed as the
 * throwable parameter, into the template output. The directive must have no body and no loop
 * variables, and it needs at least one parameter. The parameter model is unwrapped with the
 * configuration's object wrapper, which execute casts to BeansWrapper. The text comes from
 * ExceptionUtil.stackTraceToString.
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

import jetbrains.charisma.errors.ExceptionUtil
import jetbrains.youtrack.api.l10n.localizer

class StacktraceDirectiveModel : TemplateDirectiveModel {

    @Throws(TemplateException::class, IOException::class)
    override fun execute(environment: Environment, params: Map<*, *>, array: Array<TemplateModel>, body: TemplateDirectiveBody?) {
        if (body != null) {
            throw RuntimeException(STACKTRACE_DIRECTIVE_NAME + localizer.localizedMsg("notifications.directive_doesnt_allow_not_empty_body"))
        }
        if (array.isNotEmpty()) {
            throw TemplateModelException(STACKTRACE_DIRECTIVE_NAME + localizer.localizedMsg("notifications.directive_doesnt_allow_loop_variables"))
        }
        // Only emptiness is checked here. A call that carries other parameters but no throwable
        // passes this step and fails later in findParam.
        if (params.isEmpty()) {
            throw TemplateModelException(STACKTRACE_DIRECTIVE_NAME + localizer.localizedMsg("notifications.directive_doesnt_allow_no_parameters"))
        }

        val wrapper = environment.configuration.objectWrapper as BeansWrapper
        val exception = findParam(params, StacktraceDirectiveModel.PARAMS_THROWABLE_NAME, wrapper)
        val result = ExceptionUtil.stackTraceToString(exception)
        environment.out.write(result)
    }

    /**
     * An absent key gives the "missed" error. A value that cannot be unwrapped, or that unwraps to
     * something other than a Throwable, gives the "must be a Throwable" error, and the original
     * cause is not attached.
     */
    @Throws(TemplateModelException::class)
    private fun findParam(params: Map<*, *>,
                          name: String,
                          wrapper: BeansWrapper
    ): Throwable {
        val value = params[name]
        if (null != value) {
            try {
                return wrapper.unwrap(value as TemplateModel) as Throwable
            } catch (t: Throwable) {
                throw TemplateModelException(localizer.localizedMsg("StacktraceDirectiveModel.The_{0}_parameter must be a Throwable", name))
            }

        } else {
            throw TemplateModelException(localizer.localizedMsg("StacktraceDirectiveModel.The_{0}_parameter missed", name))
        }
    }

    companion object {
        const val STACKTRACE_DIRECTIVE_NAME = "stacktrace"

        private const val PARAMS_THROWABLE_NAME = "throwable"
    }

}
