/*
 * Previews edited content under the id "issue_digest_body.ftl" with the "previewTemplateRenderer"
 * bean. The data comes from "previewTestDataBuilder". The field initialisers create the issue,
 * change its summary as admin, and make it the template issue, so the test data is built from it.
 * The tests check a successful render that uses an include and `l10n`. They also check that syntax
 * and runtime errors get different codes and name the edited id. The last two check test data for
 * an imported comment, and the failure for a template that needs a duplicate cluster.
 */
package jetbrains.youtrack.notifications.controller

import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.notifications.main.TestDataBuilder
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.persistent.XdIssueComment
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Previewing an edited template on test data made from the preview issue. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TemplatePreviewTest {
    private val world = RenderWorld()
    private val preview = world.bean<NotificationTemplatePreviewRenderer>("previewTemplateRenderer")
    private val testData = world.bean<TestDataBuilder>("previewTestDataBuilder")
    private val admin = world.user("admin")
    /**
     * The summary change gives the issue a recorded change by admin, which the previews show as
     * "Preview me now by User admin". Setting `templateIssue` picks this issue for the test data.
     */
    private val issue = world.issue(admin, "Preview me", "Some text").also { issue ->
        world.asUser(admin) { issue.summary = "Preview me now" }
        world.tx { XdNotificationManagement.get().templateIssue = issue }
    }
    private val id = "issue_digest_body.ftl"

    @AfterAll
    fun close() = world.close()

    /**
     * Previews with no project, as admin, on the test data built for the edited id.
     */
    private fun render(content: String) = world.asUser(admin) { preview.render(null, id, content, testData.createTestData(id).rootMap) }

    @Test
    fun `edited content is rendered on the preview issue`() {
        val output = render("<b>\${issue.id}</b> <#include \"issue_id_summary.ftl\"> <@l10n>by</@l10n> \${change.author.visibleName}")
        val idReadable = world.tx { issue.idReadable }
        // Collapsing whitespace keeps line breaks from the included template out of the prefix and
        // suffix checks.
        val text = output.replace(Regex("\\s+"), " ").trim()
        assertTrue(text.startsWith("<b>$idReadable</b> <a href="), text)
        // The included "issue_id_summary.ftl" renders a link whose text is the id.
        // `change.author.visibleName` resolves to admin's full name "User admin".
        assertTrue(text.endsWith(">$idReadable</a> Preview me now by User admin"), text)
    }

    @Test
    fun `syntax and runtime errors are told apart and name the edited template`() {
        // An unclosed `<#if>` fails to parse, which gives the syntax error code.
        val syntax = assertThrows(TemplatePreviewException::class.java) { render("<#if issue??>open") }
        assertEquals("freemarker-syntax-error", syntax.error)
        // The message must name the edited id and not the internal "test_template_" name the
        // content is rendered under.
        assertTrue(syntax.rendered.contains(id) && !syntax.rendered.contains("test_template_"), syntax.rendered)

        // `<#stop>` parses but aborts while rendering, which gives the runtime error code.
        val runtime = assertThrows(TemplatePreviewException::class.java) { render("<#stop \"no data\">") }
        assertEquals("freemarker-runtime-error", runtime.error)

        // `renderWithErrorProcessing` returns the error as text instead of throwing, and that text
        // also names the edited id.
        val processed = world.asUser(admin) { preview.renderWithErrorProcessing(world.project, id, "<#if issue??>open", emptyMap<String, Any>()) }
        assertTrue(processed.contains(id) && !processed.contains("test_template_"), processed)
        // Content of a single space counts as empty and is rejected.
        val empty = assertThrows(IllegalArgumentException::class.java) { world.tx { preview.verifyContent(world.project, " ") } }
        assertEquals("Cannot load an empty template", empty.message)
    }

    @Test
    fun `a comment brought in by import, with no recorded events, is test data for the comment templates`() {
        world.tx {
            val comment = XdIssueComment.new { this.issue = this@TemplatePreviewTest.issue; author = admin; text = "Imported" }
            issue.comments.add(comment)
            // Only an imported event records the comment's text being added, with timestamp 1. The
            // test data for the comment templates then reports `comment_updated` as false.
            XdImportedEvent.new { target = comment.entity; author = admin; type = XdEventType.ADD; memberName = "text"; timestamp = 1 }
        }
        val data = world.asUser(admin) { testData.createTestData("commented_issue_body.ftl") }
        assertEquals(false, data.rootMap["comment_updated"])
    }

    @Test
    fun `a template included by the cluster case has no test data outside a duplicate cluster`() {
        // "footer.ftl" is included by the duplicate-cluster case. The preview issue is in no
        // cluster, so building data fails with a message naming the issue.
        val error = assertThrows(IllegalArgumentException::class.java) { world.asUser(admin) { testData.createTestData("footer.ftl") } }
        assertEquals("Issue ${world.tx { issue.idReadable }} is not in a cluster of duplicates", error.message)
    }
}
