/*
 * Renders a Freemarker template with a data map into a string, outside the current web request.
 * The current request is detached and a non-local builder thread context is opened before
 * processing. Both are undone in a finally block, so they are restored even when processing
 * throws.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.template.Template
import freemarker.template.TemplateBooleanModel

import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext
import jetbrains.youtrack.notifications.model.NullSafeRootSimpleHash
import jetbrains.youtrack.notifications.util.TimeAndSizeLimitedStringWriter

import webr.framework.controller.BaseApplication

open class ContextualTemplateRenderer {
    fun render(template: Template, data: Map<*, *>): String {
        val output = TimeAndSizeLimitedStringWriter()
        // render outside of the current request; it is restored afterwards
        val oldRequest = BaseApplication.getRequest()
        if (oldRequest != null) {
            BaseApplication.setRequest(null)
        }

        BuilderThreadContext.initNonLocalBuilderThreadContext()

        try {
            val config = template.configuration
            // The data map is wrapped with the template's own configuration's object wrapper, so
            // that configuration decides how the values appear to the template.
            val root = NullSafeRootSimpleHash(data,
                    config.objectWrapper)

            template.createProcessingEnvironment(root, null)
            template.process(root, output)
        } finally {
            BuilderThreadContext.close()
            if (oldRequest != null) {
                BaseApplication.setRequest(oldRequest)
            }
        }
        // Reached only when processing succeeded; exceptions from process propagate to the caller
        // after cleanup.
        return output.toString()
    }

    companion object {
        private val SINGLE_LINE_ARGS = hashMapOf<String, TemplateBooleanModel>("single_line" to TemplateBooleanModel.TRUE)
    }

}
