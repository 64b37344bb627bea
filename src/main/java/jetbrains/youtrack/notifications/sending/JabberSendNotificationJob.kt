/*
 * Sends one notification to one registered user over Jabber, with subclasses supplying render for
 * JABBER_BODY. sendNotification checks the recipient's opt-in and account and that the issue still
 * exists. It then renders the body under a temporary server principal and passes it to
 * jabberService. The listener's success callback logs, updates statistics and informs the listener
 * pool. handleNotificationSent then records the recipient among the issue's notified users.
 */
package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.user.NotificationsUserProfile
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.plugin.notifiedUsers
import kotlinx.dnq.query.contains
import mu.KLogging

abstract class JabberSendNotificationJob constructor(
    id: Any,
    notification: XdUserNotification,
    override val data: NotificationData
) : RegisteredUserNotificationJob(id, notification) {

    companion object : KLogging() {
        private const val JABBER_SUFFIX = "JB"
    }

    /**
     * Read from the notification once, on first use.
     */
    protected val case by lazy { notification.case }

    /**
     * False when there is no issue; computed once, on first access.
     */
    private val alreadyNotified by lazy { issue?.notifiedUsers?.contains(recipient) ?: false }

    override val ctxProject: XdProject?
        get() = issue?.project

    override val channelId: String
        get() = JABBER_SUFFIX

    /**
     * A getter, not lazy, so the profile is fetched again on every access.
     */
    private val profile: NotificationsUserProfile
        get() = userProfileService.getNotificationsProfile(recipient)

    /**
     * Uses isNullOrBlank, so an account name of only spaces passes JabberChannel's isNullOrEmpty
     * check but is rejected here.
     */
    private val isJabberDisabled: Boolean
        get() = !profile.isJabberNotificationsEnabled ||
                recipient.jabberAccountName.isNullOrBlank()

    /**
     * True means the body was rendered and handed over, or that the account name was null by then;
     * actual success or failure arrives through the listener callbacks.
     */
    override fun sendNotification(): Boolean {
        if (isJabberDisabled) {
            logWarning("channel is disabled")
            return false
        }

        if (issue?.isRemoved == true) {
            logWarning("issue was deleted")
            return false
        }
        val userEntity = recipient.entity
        // The finally always clears the temporary principal, even when rendering throws.
        try {
            principalManager.setTemporaryServerPrincipal(userEntity)
            val htmlBody = renderHtmlBody()
            val listener = jabberSendListenerFactory.newListener(
                {
                    logSuccess()
                    statisticsService.incForInstance(StatisticsFeatureDescription("notification", "jabber"), it.size)
                    jabberMessageSendListenerPool.onMessageSent(recipient.entity, issue?.entity)
                },
                { logFailure(it) }
            )
            recipient.jabberAccountName?.let {
                jabberService.send(it, htmlBody, listener)
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
        return true
    }

    override fun handleNotificationSent() {
        issue?.let {
            // Skips removed issues and users already listed, so the recipient is added at most
            // once.
            if (!it.isRemoved && !alreadyNotified) {
                it.notifiedUsers.add(recipient)
            }
        }
    }

    /**
     * A missing template throws instead of sending an empty message; the exception leaves
     * sendNotification after the principal is cleared.
     */
    private fun renderHtmlBody(): String {
        return render(NotificationComponentType.JABBER_BODY)
            ?: throw Exception(localizer.localizedMsg("SendNotificationJob.Undefined_jabber_body_template"))
    }
}
