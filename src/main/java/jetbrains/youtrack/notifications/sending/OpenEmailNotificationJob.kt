/*
 * Sends one stored open notification as an email to fixed address lists rather than to a
 * registered user. The subject and HTML body come from the notification data, and a plain-text
 * body is derived from the HTML. The To and Cc lists, sender and compressed custom headers come
 * from the persisted notification. The send listener logs the outcome and, on success, adds the
 * delivered recipient count to the email statistics.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.youtrack.api.notifications.MailMessageBuilder
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdOpenNotification

import mu.KLogging

class OpenEmailNotificationJob(
        private val notification: XdOpenNotification,
        private val data: NotificationData) : NotificationJob(notification.entity) {

    override val contentInfo: String by lazy { notification.debugInfo }

    /**
     * When the stored headers decompress to null, an empty map is used, so addCustomHeaders
     * receives no headers.
     */
    private val emailHeaders: Map<String, String> by lazy { notification.decompressedHeaders ?: mapOf() }

    companion object : KLogging() {
        private const val OPEN_EMAIL_SUFFIX = "OEM"
        private const val UNKNOWN_RECIPIENT = "?"
    }

    override val recipientInfo: String get() = UNKNOWN_RECIPIENT

    override val channelId: String get() = OPEN_EMAIL_SUFFIX

    override fun sendNotification(): Boolean {
        val sendListener = mailSendListenerFactory.createContainerAwareListener(
                { recipients, _ ->
                    logSuccess()
                    statisticsService.incForInstance(StatisticsFeatureDescription("notification", "email"), recipients.size)
                },
                { ex -> logFailure(ex) }
        )
        // A missing subject or body throws IllegalArgumentException before any message is built,
        // so nothing is sent.
        val subject = data[subjectNotificationProperty] ?: throw IllegalArgumentException("Empty subject")
        val htmlBody = data[htmlBodyNotificationProperty] ?: throw IllegalArgumentException("Empty body")
        val plainTextBody = plainTextUtil.toPlainText(htmlBody)
        val fromEmail = notification.fromEmail
        val fromPersonal = notification.fromPersonal
        // Example: "a@x,,b@y" splits to ["a@x", "", "b@y"], and the blank entry is dropped.
        // Entries are not trimmed, so "a@x, b@y" keeps the leading space in " b@y".
        val toEmails = notification.toEmails.split(",").filter(String::isNotBlank)
        // A null Cc list stays null, and no Cc addresses are added.
        val ccEmails = notification.ccEmails?.split(",")?.filter(String::isNotBlank)
        MailMessageBuilder(sendListener).apply {
            setService(mailingService)
                toEmails.forEach { addTo(it, null) }
            setFrom(fromEmail, fromPersonal)
            setSubject(subject)
            setText(plainTextBody, htmlBody)
            addCustomHeaders(emailHeaders)
                ccEmails?.forEach { addCc(it, null) }
        }.send()
        // The result is true whenever send() returns without throwing; success or failure of
        // delivery is reported through the listener.
        return true
    }

}
