/*
 * Renders notifications with the "templateRenderer" bean on RenderWorld data. The digest test
 * changes an issue's summary as its reporter and builds digest data as the recipient. It then
 * renders every component type and checks the subject, the HTML body and the Jabber body. The
 * other tests set `render`, which returns a failure as text, against `tryToRender`, which throws.
 * They also store a user-defined template that writes far past the size limit, and delete it
 * afterwards.
 */
package jetbrains.youtrack.notifications.controller

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.notifications.main.DigestIssueNotificationCase
import jetbrains.youtrack.notifications.main.DigestNotificationData
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** Rendering a notification's subject and body from its data with the predefined templates. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NotificationRenderingTest {
    private val world = RenderWorld()
    private val renderer = world.bean<NotificationTemplateRenderer>("templateRenderer")

    @AfterAll
    fun close() = world.close()

    @Test
    fun `an issue digest is rendered with the text diff, the wiki markup and the l10n texts`() {
        val reporter = world.user("reporter")
        val recipient = world.user("recipient")
        val issue = world.issue(reporter, "Crash on start", "Steps: **press** the button")
        // The change is made as the reporter, so the digest reports "User reporter" and the old
        // and new summaries.
        world.asUser(reporter) { issue.summary = "Crash on every start" }

        val case = world.bean<DigestIssueNotificationCase>("digestIssueNotificationCase")
        // The pair returns the readable id together with a map from each component type to its
        // rendered text. Both are produced inside the recipient's `asUser` block.
        val (id, rendered) = world.asUser(recipient) {
            val data = DigestNotificationData(issue.entity)
            case.extendWithTestData(data, issue.entity, recipient.entity)
            // The header property is set from the case after the test data is filled in, as the
            // templates read it from the root map.
            data[headerNotificationProperty] = case.header.value
            issue.idReadable to NotificationComponentType.values().associateWith { renderer.render(data.rootMap, case.getTemplateId(it)) }
        }

        assertEquals("[Issue Tracker] Updated: $id Crash on every start", rendered.getValue(NotificationComponentType.EMAIL_SUBJECT).trim())
        val body = rendered.getValue(NotificationComponentType.EMAIL_BODY)
        // "[error]" is what the templates write for a failing expression, so its absence means
        // every expression resolved.
        assertFalse(body.contains("[error]"), body)
        assertTrue(body.contains("User reporter changed the issue"), body)
        // The summary diff marks the inserted word "every " with the green `<ins>` style.
        assertTrue(body.contains("<ins style=\"background-color: #e6ffe6;\">every </ins>"), body)
        // `**press**` becomes `<strong>`, because RenderWorld creates issues with `usesMarkdown =
        // true`.
        assertTrue(body.contains("Steps: <strong>press</strong> the button"), body)
        assertTrue(body.contains("You received this message because"), body)
        val jabber = rendered.getValue(NotificationComponentType.JABBER_BODY)
        assertTrue(jabber.contains("$id Crash on every start (User reporter, "), jabber)
        // The Jabber body joins the old and new summaries with a right arrow (U+2192).
        assertTrue(jabber.contains("Summary: Crash on start\u2192Crash on every start"), jabber)
    }

    @Test
    fun `render gives the failure as text, tryToRender throws it`() {
        // The world's prefix makes the name unique, so no template by that name exists.
        val missing = "missing_${world.prefix}.ftl"
        assertTrue(world.tx { renderer.render(emptyMap<String, Any>(), missing) }.contains(missing))
        assertThrows(java.io.IOException::class.java) { world.tx { renderer.tryToRender(emptyMap<String, Any>(), missing) } }
    }

    @Test
    fun `a template writing past the size limit is stopped`() {
        val id = "loop_${world.prefix}.ftl"
        val manager = world.bean<UserDefinedTemplateManager>("userTemplateManager")
        // 2,000,000 iterations of 10 characters write 20,000,000 characters. The template is saved
        // globally, as the project is null.
        manager.saveTemplateContent(null, id, "<#list 1..2000000 as i>0123456789</#list>")
        try {
            val text = world.tx { renderer.render(emptyMap<String, Any>(), id) }
            assertTrue(text.startsWith("Maximum notification size limit exceeded"), text.take(200))
        } finally {
            // Deleted in `finally`, so the looping template never outlives this test, even when
            // the assertion fails.
            manager.deleteCustomNotificationTemplate(id, null)
        }
    }
}
