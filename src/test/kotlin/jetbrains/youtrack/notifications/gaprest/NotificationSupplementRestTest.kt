/*
 * Tests the "admin/notificationSupplement" endpoints. The preview POST renders posted template
 * content for an issue id and reports the output or an error code. Its outcome also changes which
 * issue is stored as the template issue. Error cases give 400 with codes for an unknown issue,
 * missing test data and an unreadable issue. The scheme switch can be read with UPDATE_PROJECT but
 * only changed by the administrator. That test restores the original value in `finally`.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.youtrack.core.security.Permission.ADMIN_READ_APP
import jetbrains.youtrack.core.security.Permission.ADMIN_UPDATE_APP
import jetbrains.youtrack.core.security.Permission.PRIVATE_READ_ISSUE
import jetbrains.youtrack.core.security.Permission.READ_ISSUE
import jetbrains.youtrack.core.security.Permission.UPDATE_PROJECT
import jetbrains.youtrack.notifications.gaprest.RestHost.call
import jetbrains.youtrack.notifications.gaprest.RestHost.tx
import jetbrains.youtrack.notifications.gaprest.RestHost.user
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 7 and 8: the template preview and the notification scheme switch. */
class NotificationSupplementRestTest {
    /**
     * The administrator also gets issue read rights. The reader below, who lacks them, gets
     * "forbidden-argument".
     */
    private val admin = user("supplementAdmin", ADMIN_READ_APP, ADMIN_UPDATE_APP, READ_ISSUE, PRIVATE_READ_ISSUE)
    private val issueId = tx { RestHost.issue(admin).idReadable }

    private fun preview(template: String, id: String = issueId, templateId: String = "created_issue_subject.ftl") =
        call("POST", "admin/notificationSupplement/preview", admin, """{"issueId":" $id ","template":{"id":"$templateId","content":"$template"}}""")

    @Test
    fun `a preview renders the posted template for the issue, or shows its syntax error`() {
        val rendered = preview("Preview of <#if true>it</#if>")
        assertEquals(200, rendered.status, rendered.body)
        // `<#if true>it</#if>` renders "it", giving "Preview of it" with no error.
        assertEquals("Preview of it", rendered.json["output"].asText())
        assertTrue(rendered.json["error"].isNull)
        assertEquals(issueId, rendered.json["issueId"].asText())
        // A successful preview stores the previewed issue as the template issue.
        assertEquals(issueId, tx { XdNotificationManagement.get().templateIssue?.idReadable })

        val syntaxError = preview("<#if true>unclosed").json
        assertEquals("freemarker-syntax-error", syntaxError["error"].asText())
        assertTrue(syntaxError["output"].asText().startsWith("Syntax error in template"))
        // The notification templates write a placeholder for a failing expression.
        assertEquals("[error]", preview("\${noSuchValue}").json["output"].asText())
    }

    @Test
    fun `an unknown or unreadable issue, or one without the data the template needs, answers 400`() {
        // "NOPE-1" names no issue, which gives "illegal-argument".
        val unknown = preview("x", id = "NOPE-1")
        assertEquals(400, unknown.status)
        assertEquals("illegal-argument", unknown.json["error"].asText())
        // The comment subject template needs test data the issue cannot supply, so the error
        // points at the `issueId` field.
        val noComments = preview("x", templateId = "commented_issue_subject.ftl")
        assertEquals(400, noComments.status)
        assertEquals("not-enough-test-data", noComments.json["error"].asText())
        assertEquals("issueId", noComments.json["error_field"].asText())

        val reader = user("previewReader", UPDATE_PROJECT)
        // A user with UPDATE_PROJECT but no issue read rights gets 400 "forbidden-argument", not
        // 403.
        val forbidden = call("POST", "admin/notificationSupplement/preview", reader, """{"issueId":"$issueId"}""")
        assertEquals(400, forbidden.status)
        assertEquals("forbidden-argument", forbidden.json["error"].asText())
    }

    @Test
    fun `the scheme switch is read by project managers and changed by administrators only`() {
        val manager = user("schemeReader", UPDATE_PROJECT)
        val before = call("GET", "admin/notificationSupplement", manager)
        assertEquals(200, before.status, before.body)
        // The current value is read first, so the test can post the opposite and restore it
        // afterwards.
        val granular = before.json["isGranular"].asBoolean()
        assertEquals(403, call("POST", "admin/notificationSupplement", manager, """{"isGranular":${!granular}}""").status)

        try {
            assertEquals(!granular, call("POST", "admin/notificationSupplement", admin, """{"isGranular":${!granular}}""").json["isGranular"].asBoolean())
            // The stored `useDeprecatedNotificationScheme` equals the posted `isGranular` value.
            assertEquals(!granular, tx { XdNotificationManagement.get().useDeprecatedNotificationScheme })
        } finally {
            // Restores the original setting even when an assertion above fails.
            call("POST", "admin/notificationSupplement", admin, """{"isGranular":$granular}""")
        }
        assertEquals(403, call("GET", "admin/notificationSupplement", user("noRights")).status)
    }
}
