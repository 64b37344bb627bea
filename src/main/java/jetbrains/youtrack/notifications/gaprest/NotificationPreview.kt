/*
 * Serves a notification template preview as a singleton REST entity: a request picks an issue and
 * a template, and the entity renders that template against test data and returns the text or the
 * error. The issueId property keeps no state on the instance; its delegate reads from the shared
 * preview test data builder and writes to the notification management singleton. updateFrom
 * applies issueId before template, so an issue change is stored before rendering begins. output
 * and error are only ever set by updateFrom, never applied from the request.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.notifications.controller.TemplatePreviewException
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.isAccessible
import kotlin.reflect.KProperty

open class NotificationPreview : SingletonEntity(), Secured {

    companion object {
        /**
         * The getter returns null when no preview issue is set. The setter trims the id before the
         * lookup, but both error messages carry the untrimmed value. It raises "illegal-argument"
         * when no issue is found and "forbidden-argument" when the issue exists but cannot be
         * read.
         */
        val issueIdDelegate: PropertyDelegate<NotificationPreview, String?> = object : PropertyDelegate<NotificationPreview, String?>() {
            override fun getValue(thisRef: NotificationPreview, property: KProperty<*>) = previewTestDataBuilder.previewIssue?.idReadable

            override fun setValue(thisRef: NotificationPreview, property: KProperty<*>, value: String?) {
                fun failNotFound(): Nothing = throw LocalizedFieldException("issueId", NotificationPreview::class.java, "illegal-argument", "NotificationPreview.could_not_find_issue_with_id", value)
                XdIssue.findById(value?.trim()).let {
                    if (it == null) failNotFound()
                    else {
                        // The issue has already been found here, so a user who lacks PRIVATE_READ
                        // gets a permission error rather than a not-found error.
                        if (!it.isAccessible(Operation.PRIVATE_READ)) {
                            throw LocalizedFieldException("issueId", NotificationPreview::class.java, "forbidden-argument", "NotificationPreview.you_have_no_permissions_to_read_issue_with_id", value)
                        }
                        // This stores the issue on the management singleton, not on this instance,
                        // so every later preview sees the choice.
                        XdNotificationManagement.get().templateIssue = it
                    }
                }
            }
        }
    }

    var issueId: String? by nullableDelegate(::issueIdDelegate)

    open var template: NotificationTemplate? by nullableDelegate()

    var output: String? = null

    var error: String? = null

    override fun updateFrom(that: Entity) {
        apply(that, NotificationPreview::issueId)
        apply(that, NotificationPreview::template)
        template?.let { template ->
            val fileName = template.fileName
            // If building test data fails with IllegalArgumentException, the failure becomes a
            // "not-enough-test-data" field error on issueId. A null exception message shows up as
            // the text "null".
            val data = try {
                previewTestDataBuilder.createTestData(fileName).rootMap
            } catch (e: IllegalArgumentException) {
                throw FieldException("issueId", NotificationPreview::class.java, "not-enough-test-data", e.message.toString())
            }

            try {
                // render with the logged-in user as the temporary server principal
                loggedInUser.let { user ->
                    principalManager.let { pm ->
                        try {
                            // The finally block always unsets the temporary principal, even when
                            // render throws. Otherwise the logged-in user would remain the server
                            // principal.
                            pm.setTemporaryServerPrincipal(user)
                            output = previewTemplateRenderer.render(null, fileName, template.content, data)
                        } finally {
                            pm.unsetTemporaryServerPrincipal()
                        }
                    }
                }
                // A successful render clears any error left from an earlier update.
                error = null
            } catch (e: TemplatePreviewException) {
                output = e.message
                error = e.error
            }
        } ?: run {
            // Without a template, nothing is rendered and both results are cleared.
            output = null
            error = null
        }
    }

    /**
     * Readers need UPDATE_PROJECT or ADMIN_READ_APP. The same check appears in
     * NotificationSupplement.
     */
    override fun canAccess(): Boolean =
            loggedInUser.hasPermission(Permission.UPDATE_PROJECT) || loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
}
