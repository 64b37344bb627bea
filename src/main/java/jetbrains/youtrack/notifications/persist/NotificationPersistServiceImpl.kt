/*
 * Spring service registered as "notificationPersistService" that implements the job factory. Each
 * method forwards its arguments to the constructor of one job class. Only the case path does more
 * work: it builds notification data from the case and issue, lets the caller adjust that data, and
 * then picks the job class from the case's isDataPersistable flag.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.notificationService
import jetbrains.youtrack.persistent.XdIssue
import org.springframework.stereotype.Service

@Service("notificationPersistService")
class NotificationPersistServiceImpl : NotificationPersistService {
    override fun createNotificationPersistJobs(case: NotificationCase, sender: XdUser?, recipient: XdUser, ctxIssue: XdIssue?,
                                               merge: EventMerge?, emailHeaders: Map<String, String>?,
                                               updateData: (NotificationData.() -> Unit)?): List<NotificationPersistJob> {
        val data = notificationService.createData(case, ctxIssue)
        // The callback runs after createData and before the job is built, so its changes are part
        // of the data the job gets; with null the data is used unchanged.
        updateData?.invoke(data)
        // A true isDataPersistable gives CaseDataNotificationPersistJob, otherwise
        // CaseTextNotificationPersistJob; both receive the same arguments.
        val job = if (case.isDataPersistable) {
            CaseDataNotificationPersistJob(recipient, sender, case, data, ctxIssue, merge, emailHeaders)
        } else {
            CaseTextNotificationPersistJob(recipient, sender, case, data, ctxIssue, merge, emailHeaders)
        }
        // The return type is a list, but this path always yields exactly one job.
        return listOf(job)
    }

    override fun createEmailPersistJob(recipient: XdUser, sender: XdUser?, project: XdProject?,
                            subject: String, email: String): NotificationPersistJob {
        // The email text is passed as the job's body argument, and project moves to the last
        // position, so the argument order differs from this method's parameter order.
        return TextEmailNotificationPersistJob(recipient, sender, subject, email, project)
    }

    override fun createJabberPersistJob(recipient: XdUser, jabber: String): NotificationPersistJob {
        return TextJabberNotificationPersistJob(recipient, jabber)
    }

    override fun createOpenEmailPersistJob(fromEmail: String, fromPersonal: String?, toEmails: String, ccEmails: String?,
                                           subject: String, body: String, emailHeaders: Map<String, String>?,
                                           ctxIssue: XdIssue?): NotificationPersistJob {
        return OpenNotificationPersistJob(fromEmail, fromPersonal, toEmails, ccEmails, subject, body, emailHeaders, ctxIssue)
    }
}
