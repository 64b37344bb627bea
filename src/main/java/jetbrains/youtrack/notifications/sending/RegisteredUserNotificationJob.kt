/*
 * Base for notification jobs whose recipient is a registered user. It lazily reads the issue,
 * recipient and debug text from the stored user notification. Subclasses render the content
 * components, may supply mergeable data and may supply a project.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssue

abstract class RegisteredUserNotificationJob(
        id: Any,
        protected val notification: XdUserNotification) : NotificationJob(id) {

    protected val issue: XdIssue? by lazy { notification.issue }

    protected val recipient: XdUser by lazy { notification.recipient }

    override val contentInfo: String by lazy { notification.debugInfo }

    abstract fun render(type: NotificationComponentType): String?

    open val data: NotificationData? get() = null

    /**
     * Runs the base merge first, then requires the old job to be the same kind, then merges the
     * old job's data into this job's data. If either job has no data (the default), no data is
     * merged.
     */
    override fun merge(oldJob: NotificationJob) {
        super.merge(oldJob)
        if (oldJob !is RegisteredUserNotificationJob)
            throw IllegalArgumentException("Can different jobs")

        oldJob.data?.let { data?.merge(it) }
    }

    protected open val ctxProject: XdProject? get() = null

    /**
     * Reading this loads the lazy recipient from the notification.
     */
    override val recipientInfo: String get() = recipient.login
}
