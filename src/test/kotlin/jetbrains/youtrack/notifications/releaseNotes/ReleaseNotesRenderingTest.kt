/*
 * Renders one issue with the release notes renderer bean and checks the exact markup it produces.
 * The result shows the readable id in bold, then the summary, then the description turned into
 * HTML. The renderer runs as the issue's author, and it must also add a "wiki" entry to the data
 * map it is given.
 */
package jetbrains.youtrack.notifications.releaseNotes

import jetbrains.youtrack.notifications.controller.RenderWorld
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 20: an issue of release notes rendered with the release notes template. */
class ReleaseNotesRenderingTest {
    @Test
    fun `an issue is rendered with its id, summary and description as markup`() = RenderWorld().use { world ->
        val author = world.user("author")
        val issue = world.issue(author, "Faster start", "Starts in *half* the time")
        val renderer = world.bean<CustomReleaseNotesRenderer>("customReleaseNotesRenderer")
        val data = mutableMapOf<String, Any?>("issue" to issue.entity)
        val text = world.asUser(author) { renderer.render(data, issue.entity) }
        val id = world.tx { issue.idReadable }
        // The stars in "*half*" come out as <em>half</em>, so the description is rendered as
        // markup and not copied as text.
        assertEquals("<li class=\"release-note\"><b>$id</b> Faster start\n<div class=\"description\"><p>Starts in <em>half</em> the time</p></div></li>", text.trim())
        assertTrue(data.containsKey("wiki"))
    }
}
