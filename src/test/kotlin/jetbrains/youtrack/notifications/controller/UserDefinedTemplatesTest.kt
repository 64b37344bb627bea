/*
 * Checks how user-defined templates take over from the predefined ones, through the
 * "userTemplateManager" and "templateRenderer" beans. A lookup with a project prefers that
 * project's template, then the global one, then the predefined one. `resetAllTemplatesToDefault`
 * reverts global templates except those it is told to keep, and returns the reverted ids. The
 * other tests cover descriptions, stub content for unknown ids and the fallback to the default
 * locale.
 */
package jetbrains.youtrack.notifications.controller

import jetbrains.youtrack.api.l10n.DefaultYouTrackLocalizer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.Locale

/** User-defined templates: global and per project, used instead of the predefined ones until reset. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UserDefinedTemplatesTest {
    private val world = RenderWorld()
    private val renderer = world.bean<NotificationTemplateRenderer>("templateRenderer")
    private val manager = world.bean<UserDefinedTemplateManager>("userTemplateManager")

    @AfterAll
    fun close() = world.close()

    /**
     * `withProject` picks the project lookup. With null, only global and predefined templates are
     * considered.
     */
    private fun render(id: String, withProject: Boolean) =
        world.tx { renderer.render(emptyMap<String, Any>(), id, if (withProject) world.project else null) }

    @Test
    fun `global and project templates replace the predefined one until they are deleted or reset`() {
        val id = "event_voters.ftl"
        val other = "event_links.ftl"
        try {
            // The first save returns true. Saving the same content again returns false, as nothing
            // changed.
            assertTrue(manager.saveTemplateContent(null, id, "global"))
            assertFalse(manager.saveTemplateContent(null, id, "global"))
            // `other` gets its own global template, which the reset below is told to keep.
            assertTrue(manager.saveTemplateContent(null, other, "locked"))
            assertEquals("global", render(id, false))

            assertTrue(manager.saveTemplateContent(world.project, id, "project"))
            assertEquals("project", render(id, true))
            assertEquals("global", render(id, false))
            // Removing the project template makes the project lookup fall back to the global one.
            manager.deleteCustomNotificationTemplate(id, world.project)
            assertEquals("global", render(id, true))

            // The reset skips `other`, so only `id` is reverted. The returned list is therefore
            // exactly `[id]`, and `other` still renders "locked".
            val reset = manager.resetAllTemplatesToDefault(setOf(other))
            // The predefined voters template is recognised by its `class="voters"` markup.
            assertTrue(render(id, false).contains("class=\"voters\""))
            assertEquals("locked", render(other, false))
            assertEquals(listOf(id), reset.toList())
        } finally {
            manager.deleteCustomNotificationTemplate(id, world.project)
            manager.deleteCustomNotificationTemplate(id, null)
            manager.deleteCustomNotificationTemplate(other, null)
        }
    }

    @Test
    fun `the description comes from the template and a missing template gets a stub`() {
        world.tx {
            assertEquals("Subject of the email about changes of an issue", manager.getTemplateDescription("issue_digest_subject.ftl", null))
            // For an existing predefined template, the method returns its real content, which uses
            // `Utils.getStarSrc`.
            assertTrue(manager.getTemplateContentOtherwiseCreateStub("issue_star.ftl", null)!!.contains("Utils.getStarSrc"))
            val stub = manager.getTemplateContentOtherwiseCreateStub("none_${world.prefix}.ftl", null)!!
            // An unknown id yields stub text that names it, not null.
            assertTrue(stub.startsWith("Cannot load the default notification template none_${world.prefix}.ftl"), stub)
        }
    }

    @Test
    fun `a user whose language has no templates gets those of the default locale`() {
        // With German as the current locale, rendering still finds the predefined voters template
        // of the default locale.
        val text = DefaultYouTrackLocalizer.withLocale(Locale.GERMAN) { render("event_voters.ftl", false) }
        assertTrue(text.contains("class=\"voters\""), text)
    }
}
