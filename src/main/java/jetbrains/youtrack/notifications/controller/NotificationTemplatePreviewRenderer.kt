/*
 * Validates and previews notification template text supplied by users. Each call builds a template
 * from the content under a name given a test prefix, then renders it through
 * ContextualTemplateRenderer. Parse failures arrive as IOException and processing failures as
 * TemplateException. Both are turned into HTML-friendly messages with the prefixed name mapped
 * back to the caller's id. renderWithErrorProcessing returns that message as output, while render
 * throws it inside TemplatePreviewException.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.template.Template
import freemarker.template.TemplateException

import java.io.IOException

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.Localization

import mu.KLogging

import org.springframework.stereotype.Service

@LocalScoped
@Service(value = "previewTemplateRenderer")
class NotificationTemplatePreviewRenderer {

    companion object : KLogging() {
        private const val TEST_TEMPLATE_ID = "test_template.ftl"
        private const val TEST_TEMPLATE_PREFIX = "test_template_"
    }

    private val renderer = ContextualTemplateRenderer()

    /**
     * Checks if given template content is valid.
     * @throws IllegalArgumentException if <em>content</em> is null or blank.
     * @throws IOException if failed to create Freemarker template from <em>content</em>.
     */
    @Throws(IOException::class, IllegalArgumentException::class)
    fun verifyContent(project: XdProject, content: String?) {
        // Whitespace-only content such as "  \n" is rejected as well as null or empty content.
        if (null == content || content.isEmpty() || content.trim().isEmpty()) {
            throw IllegalArgumentException(Localization.cannotLoadEmptyTemplate())
        }
        // Only parsing is checked; the template is never rendered.
        createTemplate(project, TEST_TEMPLATE_ID, content)
    }

    fun renderWithErrorProcessing(project: XdProject, id: String, content: String, data: Map<*, *>): String {
        // For example, id "issue_created" becomes "test_template_issue_created" while the template
        // is built.
        val testId = TEST_TEMPLATE_PREFIX + id
        try {
            val testTemplate = createTemplate(project, testId, content)
            return renderer.render(testTemplate, data)
        } catch (ioe: IOException) {
            // Error messages name the prefixed template, so the prefix is replaced back to show
            // the caller's own id.
            return renderSyntaxException(ioe).replace(testId, id)
        } catch (te: TemplateException) {
            return renderTemplateException(te).replace(testId, id)
        }
    }

    @Throws(TemplatePreviewException::class)
    fun render(project: XdProject?, id: String, content: String, data: Map<*, *>): String {
        val testId = TEST_TEMPLATE_PREFIX + id
        try {
            val testTemplate = createTemplate(project, testId, content)
            return renderer.render(testTemplate, data)
        } catch (ioe: IOException) {
            // The first argument distinguishes parse errors from runtime errors for the caller.
            throw TemplatePreviewException("freemarker-syntax-error", renderSyntaxException(ioe).replace(testId, id), ioe)
        } catch (te: TemplateException) {
            throw TemplatePreviewException("freemarker-runtime-error", renderTemplateException(te).replace(testId, id), te)
        }
    }

    /**
     * Newlines become <br/> so multi-line parser messages keep their layout when shown as HTML.
     */
    private fun renderSyntaxException(ioe: IOException) = (ioe.message ?: "Empty Syntax Exception").replace("\n", "<br/>")

    private fun renderTemplateException(te: TemplateException): String {
        val instruction = te.ftlInstructionStack
        // When present, the FTL instruction stack is appended below the message, both in HTML
        // form.
        if (instruction != null && instruction.isNotEmpty()) {
            val sb = StringBuilder(te.message)
            sb.append("<br/>")
            sb.append(instruction.replace("\n", "<br/>"))
            return sb.toString()
        }
        return te.message ?: "Empty Template Exception"
    }

    /**
     * A new configuration is built on every call from the project, content and id, and the
     * template is fetched by that same id.
     */
    private fun createTemplate(project: XdProject?, id: String, content: String): Template =
        ProjectBasedNotificationFreemarkerConfiguration(project, content, id).getTemplate(id)

}
