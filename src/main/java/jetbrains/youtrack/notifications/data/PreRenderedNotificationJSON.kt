/*
 * Builds the "message" kind of notification from already-rendered NotificationData. It copies the
 * header, subject and project, and reduces the body to plain text.
 */
package jetbrains.youtrack.notifications.data

import com.fasterxml.jackson.annotation.JsonCreator
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.sending.plainTextUtil

class PreRenderedNotificationJSON(data: NotificationData?) : RootNotification() {
    override val header: String?
    val subject: String?
    val body: String?
    var text: String? = null
        private set
    val project: ProjectJSON?
    val type: String

    /**
     * Jackson uses this no-argument path. With null data, every field stays null except type.
     */
    @JsonCreator
    constructor() : this(null)

    init {
        header = data?.get(headerNotificationProperty)
        subject = data?.get(subjectNotificationProperty)
        // The text body is preferred, and the HTML body is used only when there is no text body.
        // Either one passes through toPlainText.
        body = data?.let {
            (it[textBodyNotificationProperty]?.let { body -> plainTextUtil.toPlainText(body) }
                    ?: it[htmlBodyNotificationProperty]?.let { body -> plainTextUtil.toPlainText(body) })
        }
        project = data?.get(projectNotificationProperty)?.let { ProjectJSON(it) }
        // This matches the "message" subtype name in RootNotification, so Jackson maps it back to
        // this class.
        type = "message"
    }
}
