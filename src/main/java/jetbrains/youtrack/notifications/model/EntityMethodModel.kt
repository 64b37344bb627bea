package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import freemarker.template.TemplateMethodModelEx
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper

/**
 * A wrapped method call on an underlying entity.
 *
 */
class EntityMethodModel
/**
 *
 * @param methodName - the name of the method to be executed
 * @param entityAccessWrapper - the accessor the method will be executed on
 * @param wrapper the wrapper to be used to wrap objects obtained with method call
 */
(private val methodName: String, private val entityAccessWrapper: EntityWrapper, private val wrapper: BeansWrapper) : TemplateMethodModelEx {

    override fun exec(argumnets: List<*>?): Any {
        try {
            // Null and empty argument lists both take the no-argument invoke overload.
            return if (argumnets != null && argumnets.isNotEmpty()) {
                wrapper.wrap(entityAccessWrapper.invoke(methodName, unwrapArgumentsSafely(argumnets)))
            } else {
                wrapper.wrap(entityAccessWrapper.invoke(methodName))
            }
        } catch (re: RuntimeException) {
            throw TemplateModelException(localizer.localizedMsg("EntityMethodModel.Method", methodName), re)
        }
    }

    private fun unwrapArgumentsSafely(arguments: List<*>?): List<*>? {
        return arguments?.map {
            // Every argument must be a TemplateModel; SafelyAccessible ones pass their raw
            // accessor, others go through the wrapper's unwrap.
            val freeMarkerObject = it as TemplateModel
            when (freeMarkerObject) {
                is SafelyAccessible -> freeMarkerObject.accessor
                else -> wrapper.unwrap(freeMarkerObject)
            }
        }
    }
}
