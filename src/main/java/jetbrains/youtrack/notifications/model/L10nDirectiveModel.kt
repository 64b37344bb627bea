/*
 * Implements the l10n template directive, which renders its body straight into the template
 * output. It accepts neither parameters nor loop variables. The checks run in order, so a call
 * that has both parameters and loop variables reports only the parameter error.
 */
package jetbrains.youtrack.notifications.model

import freemarker.core.Environment
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateException
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException

import java.io.IOException

import jetbrains.youtrack.api.l10n.localizer

class L10nDirectiveModel : TemplateDirectiveModel {

    @Throws(TemplateException::class, IOException::class)
    override fun execute(environment: Environment, params: Map<*, *>, array: Array<TemplateModel>, body: TemplateDirectiveBody?) {
        if (params.isNotEmpty()) {
            throw TemplateModelException(L10N_DIRECTIVE_NAME + localizer.localizedMsg("WikiDirectiveModel.directive_doesn_t_allow_any_parameters"))
        }
        if (array.isNotEmpty()) {
            throw TemplateModelException(L10N_DIRECTIVE_NAME + localizer.localizedMsg("notifications.directive_doesnt_allow_loop_variables"))
        }
        // A missing body is reported only after the parameter and loop-variable checks pass. It
        // fails with a RuntimeException rather than a TemplateModelException.
        if (body != null) {
            body.render(environment.out)
        } else {
            throw RuntimeException(localizer.localizedMsg("L10nDirectiveModel.Missing_body_in_{0}_directive", L10N_DIRECTIVE_NAME))
        }
    }

    companion object {
        const val L10N_DIRECTIVE_NAME = "l10n"
    }
}
