/*
 * Declares factories that build NotificationPersistJob objects for outgoing messages of four
 * kinds: a notification case for a user, a plain email, a Jabber message, and an open email
 * addressed by raw strings. The methods only build jobs and return them to the caller. Default
 * arguments let callers leave out the issue, the merge, the headers and the data callback.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssue

interface NotificationPersistService {
    fun createNotificationPersistJobs(case: NotificationCase, sender: XdUser?, recipient: XdUser, ctxIssue: XdIssue? = null,
                                      merge: EventMerge? = null, emailHeaders: Map<String, String>? = null,
                                      updateData: (NotificationData.() -> Unit)? = null): List<NotificationPersistJob>
    fun createEmailPersistJob(recipient: XdUser, sender: XdUser?, project: XdProject?,
                              subject: String, email: String): NotificationPersistJob
    fun createJabberPersistJob(recipient: XdUser, jabber: String): NotificationPersistJob

    /**
     * Unlike the other factories there is no XdUser recipient here; sender and recipients are
     * plain address strings, and ccEmails may be null.
     */
    fun createOpenEmailPersistJob(fromEmail: String, fromPersonal: String?, toEmails: String, ccEmails: String?,
                                  subject: String, body: String, emailHeaders: Map<String, String>? = null,
                                  ctxIssue: XdIssue? = null): NotificationPersistJob
}
