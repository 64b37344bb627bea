/*
 * Tests the template administration REST resources: the catalogue of groups and templates, a
 * global override that is saved and then reset, and a project override made by a user who may
 * update that project. Requests go through RestHost.call. The effect of each save is checked by
 * rendering directly with the context's `templateRenderer` bean instead of sending mail, so an
 * override is visible as soon as the POST returns. The saved contents contain no template
 * expressions, so a rendering equals the saved text exactly.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission.ADMIN_READ_APP
import jetbrains.youtrack.core.security.Permission.ADMIN_UPDATE_APP
import jetbrains.youtrack.core.security.Permission.UPDATE_PROJECT
import jetbrains.youtrack.core.security.PermissionGrants
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer
import jetbrains.youtrack.notifications.gaprest.RestHost.call
import jetbrains.youtrack.notifications.gaprest.RestHost.context
import jetbrains.youtrack.notifications.gaprest.RestHost.tx
import jetbrains.youtrack.notifications.gaprest.RestHost.user
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 5 and 6: the template catalogue and customised templates. */
class TemplatesRestTest {
    /**
     * Holds both application read and update permissions, for the listings and for the saving
     * POSTs below.
     */
    private val admin = user("templateAdmin", ADMIN_READ_APP, ADMIN_UPDATE_APP)

    /**
     * Renders a template by id with an empty data model, inside a transaction; with a project, the
     * project's override is used if there is one.
     */
    private fun render(id: String, project: XdProject? = null) =
        tx { (context.getBean("templateRenderer") as NotificationTemplateRenderer).render(emptyMap<String, Any>(), id, project) }

    @Test
    fun `the catalogue lists the template groups and the templates, one by id`() {
        val groups = call("GET", "admin/notificationTemplateGroups", admin)
        assertEquals(200, groups.status, groups.body)
        assertTrue(groups.json.size() > 0)
        // Every group must carry a textual id and both `subgroups` and `templates` fields, even
        // when they are empty.
        assertTrue(groups.json.all { it["id"].isTextual && it.has("subgroups") && it.has("templates") })

        val templates = call("GET", "admin/notificationTemplates", admin).json
        val id = templates[0]["id"].asText()
        val one = call("GET", "admin/notificationTemplates/$id", admin)
        // A template fetched by id reports that id as its `fileName` and has non-empty content.
        assertEquals(id, one.json["fileName"].asText())
        assertFalse(one.json["content"].asText().isEmpty())
        assertEquals(404, call("GET", "admin/notificationTemplates/no-such.ftl", admin).status)
        // For a user without admin permissions the listing is not refused: the assertion expects
        // an empty array.
        assertEquals(0, call("GET", "admin/notificationTemplates", user("noAdmin")).json.size())
    }

    @Test
    fun `a saved template is used by the next rendering until it is reset`() {
        // The last listed template is overridden and reset within this test. The reset at the end
        // puts the global default back for any later rendering.
        val id = call("GET", "admin/notificationTemplates", admin).json.last()["id"].asText()
        val saved = call("POST", "admin/notificationTemplates/$id", admin, """{"content":"Custom text"}""")
        assertEquals(200, saved.status, saved.body)
        // The response reports the override with the field spelled `overrided`, the same field
        // used to reset it below.
        assertTrue(saved.json["overrided"].asBoolean())
        assertEquals("Custom text", render(id))

        // Posting `overrided` false drops the custom content, so the next rendering falls back to
        // the default text.
        val reset = call("POST", "admin/notificationTemplates/$id", admin, """{"overrided":false}""")
        assertFalse(reset.json["overrided"].asBoolean())
        assertNotEquals("Custom text", render(id))
    }

    @Test
    fun `a project's template changes the project's rendering only, for those who may update the project`() {
        val project = RestHost.project()
        val manager = user("projectManager")
        // UPDATE_PROJECT is granted for this project only, which is enough to list and save that
        // project's templates.
        tx { PermissionGrants.grant(manager.entity, UPDATE_PROJECT, project.entity) }
        val list = call("GET", "admin/projects/${tx { project.shortName }}/notificationTemplates", manager)
        assertEquals(200, list.status, list.body)
        val id = list.json.last()["id"].asText()

        val saved = call("POST", "admin/projects/${tx { project.shortName }}/notificationTemplates/$id", manager, """{"content":"Project text"}""")
        assertEquals(200, saved.status, saved.body)
        assertEquals("Project text", render(id, project))
        // Rendering without a project still uses the global template, so the project override
        // stays local.
        assertNotEquals("Project text", render(id))

        // Unlike the global listing, the project listing refuses a user without the permission
        // with 403.
        assertEquals(403, call("GET", "admin/projects/${tx { project.shortName }}/notificationTemplates", user("stranger")).status)
    }
}
