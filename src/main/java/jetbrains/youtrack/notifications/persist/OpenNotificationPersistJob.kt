/*
 * Persist job for an email that is not bound to a user recipient. doPersist creates an
 * XdOpenNotification entity that holds the sender, the recipient strings, the headers and an
 * optional issue. The subject and body are stored as notification data through
 * notificationsDataMapper instead of as entity fields. contentInfo and reasonInfo are fixed labels
 * for this job kind.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.NotificationDataImpl
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.persistent.XdIssue
import mu.KLogging
import org.joda.time.DateTime

class OpenNotificationPersistJob(private val fromEmail: String,
                                 private val fromPersonal: String?,
                                 private val toEmails: String,
                                 private val ccEmails: String?,
                                 private val subject: String,
                                 private val body: String,
                                 private val emailHeaders: Map<String, String>?,
                                 private val ctxIssue: XdIssue?) : AbstractNotificationPersistJob() {
    companion object : KLogging()

    override val contentInfo get() = "[OP:EM]"
    override val reasonInfo get() = "[Open]"

    override fun doPersist(): XdNotification? {
        // The body is stored under the HTML body property, so it is kept as HTML and not as plain
        // text.
        val data = NotificationDataImpl().apply {
            set(subjectNotificationProperty, subject)
            set(htmlBodyNotificationProperty, body)
        }
        return XdOpenNotification.new {
            // The timestamp is the current time in epoch milliseconds when doPersist runs, not
            // when the job was constructed.
            timestamp = DateTime().millis
            // The labelled this is needed because the entity has properties with the same names;
            // without it each line would assign an entity field to itself.
            this.fromEmail = this@OpenNotificationPersistJob.fromEmail
            this.fromPersonal = this@OpenNotificationPersistJob.fromPersonal
            this.toEmails = this@OpenNotificationPersistJob.toEmails
            this.ccEmails = this@OpenNotificationPersistJob.ccEmails
            issue = ctxIssue
            decompressedHeaders = emailHeaders
            // This runs inside the new block after the fields are set, so the data is written onto
            // the newly created entity.
            notificationsDataMapper.write(this, data)
        }
    }
}
