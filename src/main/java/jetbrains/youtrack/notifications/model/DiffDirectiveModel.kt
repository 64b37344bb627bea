/*
 * Implements a FreeMarker directive that writes an HTML diff of two strings. execute rejects a
 * body, loop variables or an empty parameter map. It then reads named parameters through
 * findParam, passes them to DiffUtil.toHtmlDiff and writes the result straight to the output.
 * findParam maps absent or NullModel values to null or an error, and requires scalars otherwise.
 */
package jetbrains.youtrack.notifications.model

import freemarker.core.Environment
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateException
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException
import freemarker.template.TemplateScalarModel

import java.io.IOException

import jetbrains.mps.webr.runtime.util.DiffUtil
import jetbrains.youtrack.api.l10n.localizer

class DiffDirectiveModel : TemplateDirectiveModel {

    @Throws(TemplateException::class, IOException::class)
    override fun execute(environment: Environment, params: Map<*, *>, array: Array<TemplateModel>, body: TemplateDirectiveBody?) {

        // Validation messages are prefixed with the directive name, e.g. "diff" followed by the
        // localized text.
        if (body != null) {
            throw TemplateModelException(DIFF_DIRECTIVE_NAME + localizer.localizedMsg("notifications.directive_doesnt_allow_not_empty_body"))
        }
        if (array.isNotEmpty()) {
            throw TemplateModelException(DIFF_DIRECTIVE_NAME + localizer.localizedMsg("notifications.directive_doesnt_allow_loop_variables"))
        }
        if (params.isEmpty()) {
            throw TemplateModelException(DIFF_DIRECTIVE_NAME + localizer.localizedMsg("notifications.directive_doesnt_allow_no_parameters"))
        }

        // The two texts may be missing and are passed on as null, while both style parameters are
        // required and throw when absent.
        val oldText = findParam(params, PARAMS_OLD_TEXT_NAME, false)
        val newText = findParam(params, PARAMS_NEW_TEXT_NAME, false)
        val insStyle = findParam(params, PARAMS_INS_STYLE_NAME, true)
        val delStyle = findParam(params, PARAMS_DEL_STYLE_NAME, true)

        val result = DiffUtil.toHtmlDiff(oldText, newText, null, null, null, insStyle, delStyle, null)
        environment.out.write(result)
    }

    companion object {
        const val DIFF_DIRECTIVE_NAME = "diff"

        private const val PARAMS_OLD_TEXT_NAME = "oldText"
        private const val PARAMS_NEW_TEXT_NAME = "newText"
        private const val PARAMS_INS_STYLE_NAME = "insStyle"
        private const val PARAMS_DEL_STYLE_NAME = "delStyle"
    }

    @Throws(TemplateModelException::class)
    private fun findParam(params: Map<*, *>, name: String, notNull: Boolean): String? {
        val paramObj = params[name]
        // NullModel is the null model set by EntityExtendedBeansWrapper, so an explicitly null
        // value counts the same as an absent key.
        if (paramObj == null || paramObj is NullModel) {
            if (notNull) {
                throw TemplateModelException(localizer.localizedMsg("DiffDirectiveModel.The_{0}_parameter missed", name))
            } else {
                return null
            }
        } else {
            // Any failure here, such as a non-scalar value failing the cast, is reported as a
            // TemplateModelException naming the parameter.
            try {
                return (paramObj as TemplateScalarModel).asString
            } catch (t: Throwable) {
                throw TemplateModelException(localizer.localizedMsg("DiffDirectiveModel.The_{0}_parameter must be a string or can be evaluated to the string", name))
            }
        }
    }

}
