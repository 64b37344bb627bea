/*
 * Renders one issue's release-notes view to a string. The caller's data map gets a wiki directive
 * bound to the issue and is wrapped in a null-safe root hash. It is then processed by the
 * release_notes_issue_view.ftl template from the Freemarker configuration bean, which is looked up
 * by name.
 */
package jetbrains.youtrack.notifications.releaseNotes

import freemarker.template.Configuration

import java.io.StringWriter

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.notifications.sending.getBean
import jetbrains.youtrack.notifications.controller.freemarkerObjectWrapper
import jetbrains.youtrack.notifications.model.NullSafeRootSimpleHash
import jetbrains.youtrack.notifications.model.WikiDirectiveModel

import org.springframework.stereotype.Service

@Service("customReleaseNotesRenderer")
open class CustomReleaseNotesRenderer : jetbrains.charisma.smartui.releaseNotes.CustomReleaseNotesRenderer {
    private val releaseNotesTemplateConfiguration: Configuration
        get() = getBean("releaseNotesTemplateConfiguration")

    override fun render(data: MutableMap<String, Any?>, issue: Entity): String {
        // This writes into the caller's map, so the wiki entry is still there after render
        // returns.
        data.put("wiki", WikiDirectiveModel(issue))
        val output = StringWriter()
        val hash = NullSafeRootSimpleHash(data, freemarkerObjectWrapper)
        releaseNotesTemplateConfiguration.getTemplate("release_notes_issue_view.ftl").process(hash, output)
        return output.toString()
    }
}
