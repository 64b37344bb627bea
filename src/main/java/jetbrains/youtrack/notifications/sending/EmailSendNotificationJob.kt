/*
 * Sends one stored user notification as an email on behalf of its recipient. sendNotification
 * first checks the recipient's profile and the issue, then temporarily makes the recipient the
 * server principal. It renders the subject and bodies through the subclass's render, builds a
 * MailMessageBuilder with threading, X- and unsubscribe headers, and sends it. The principal is
 * unset in a finally block. A send listener logs the result, counts recipients and stores the
 * issue's email message id. handleNotificationSent adds the recipient to the issue's notified
 * users, which alreadyNotified reads to decide between a root message and a reply.
 */
package jetbrains.youtrack.notifications.sending

import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.mail.MessagingException
import jetbrains.charisma.main.principalManager as mainPrincipalManager
import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.service.locationService
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.user.NotificationsUserProfile
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.MailMessageBuilder
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationHeader
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.notificationProvider
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.plugin.notifiedUsers
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.security.SignatureDuration
import jetbrains.youtrack.security.entitySigningService
import jetbrains.youtrack.security.urlEncode
import kotlinx.dnq.toXd
import kotlinx.dnq.query.contains
import mu.KLogging

/**
 * Subclasses supply render for each NotificationComponentType; data carries the payload and can
 * also name the project when there is no issue.
 */
abstract class EmailSendNotificationJob(id: Any, notification: XdUserNotification, override val data: NotificationData) :
  RegisteredUserNotificationJob(id, notification) {

  override val channelId: String
    get() = EMAIL_SUFFIX

  /**
   * The issue's project wins; otherwise the project stored in data, or null if neither exists.
   */
  override val ctxProject: XdProject?
    get() = issue?.project ?: data[projectNotificationProperty]?.toXd()

  protected val case: NotificationCase? by lazy { notification.case }

  /**
   * Initialized during construction, so it forces the lazy case at that moment.
   */
  private val actionHeader: NotificationHeader? = case?.header

  /**
   * A null result becomes an empty map, so the header lookups below simply miss.
   */
  private val mailHeaders: Map<String, String> = notification.decompressedHeaders ?: HashMap()

  /**
   * Lazy, so it is computed once per job at first use and is false whenever there is no issue.
   */
  private val alreadyNotified: Boolean by lazy { issue?.notifiedUsers?.contains(recipient) == true }

  private fun profile(user: XdUser): NotificationsUserProfile = userProfileService.getNotificationsProfile(user)

  /**
   * setCustomTo relies on this check for its non-null assertion on the email address.
   */
  private fun isEmailDisabled(user: XdUser) =
    !profile(user).isEmailNotificationsEnabled || user.email.isNullOrBlank()

  /**
   * Returns false without sending when the channel is disabled or the issue was removed. Returns
   * true once builder.send returns. Rendering exceptions propagate after the principal is unset.
   */
  override fun sendNotification() : Boolean {
    if (isEmailDisabled(recipient)) {
      logWarning("channel is disabled")
      return false
    }
    val issue = this.issue
    if (issue?.isRemoved == true) {
      logWarning("issue was deleted")
      return false
    }

    val userEntity = recipient.entity
    val principalManager = mainPrincipalManager
    try {
      // render and send on behalf of the recipient
      principalManager.setTemporaryServerPrincipal(userEntity)

      val subject = renderSubject()
      val htmlBody = renderHtmlBody()
      // With no text component, the HTML body itself is converted to plain text.
      val textBody = renderTextBody() ?: htmlBody
      val plainTextBody = plainTextUtil.toPlainText(textBody)

      // On success the listener logs, counts the recipients for statistics and, unless read-only,
      // stores the message id on the issue so later replies can point to it.
      val listener = mailSendListenerFactory.createContainerAwareListener(
        { recipients, messageId ->
          logSuccess()
          statisticsService.incForInstance(StatisticsFeatureDescription("notification", "email"), recipients.size)
          if (!isReadonly) {
            issue?.let { it.emailMessageId = messageId }
          }
        },
        { exception -> logFailure(exception) })

      val builder = MailMessageBuilder(listener).apply {
        setService(mailingService)
        setSubject(subject)
        setReplyTo()
        setCustomFrom()
        setCustomTo()
        addCustomHeaders(mailHeaders)

        // A Message-ID stored with the notification is reused; otherwise generateId chooses one.
        val msgId = if (mailHeaders.containsKey("Message-ID")) {
          mailHeaders["Message-ID"]
        } else {
          generateId()
        }
        addCustomHeader("Message-ID", msgId)

        // thread messages about the same issue together
        val inReplyToId = when {
          // A stored header wins. Without an issue there is no parent. The first mail about an
          // issue has no parent because its own id is the root id. Example: the second mail to the
          // same user replies to the stored emailMessageId, or to the root id if none was stored.
          mailHeaders.containsKey("In-Reply-To") ->
            mailHeaders["In-Reply-To"]

          issue == null ->
            null

          alreadyNotified ->
            issue.emailMessageId ?: messageIdUtils.generateRootId(issue.entity)

          else ->
            null
        }
        // Every mail about an issue references the same root id, so clients can group them into
        // one thread.
        val referencesValue = issue?.let { messageIdUtils.generateRootId(it.entity) }
        addCustomHeader("In-Reply-To", inReplyToId)
        addCustomHeader("References", referencesValue)

        // add YouTrack-specific headers
        actionHeader?.let { addCustomHeader("X-YouTrack-Action", actionHeader.value) }
        addCustomHeader("X-YouTrack-Host", xdNotificationsConfig.baseUrlHost)
        // With an issue, its id and project are used; otherwise only the project found through
        // ctxProject, if any.
        issue?.let {
          addCustomHeader("X-YouTrack-Issue", it.idReadable)
          addCustomHeader("X-YouTrack-Project", it.project.name)
        } ?: run {
          ctxProject?.let {
            addCustomHeader("X-YouTrack-Project", it.name)
          }
        }

        // add one-click unsubscribe headers
        addUnsubscribeOptions(this, recipient, issue)

        // A plain-text preference sends only text, with an empty string if conversion gave null.
        // Without a text version only HTML is sent; otherwise both parts go out.
        if (profile(recipient).isUsePlainTextEmails) {
          // plain-text only message
          setText(plainTextBody ?: "", false)
        } else if (plainTextBody == null) {
          // nothing is rendered for plain-text email
          setText(htmlBody, true)
        } else {
          // combined HTML and plain text
          setText(plainTextBody, htmlBody)
        }
      }

      builder.send()
    } finally {
      // Runs even when rendering or building throws, so the temporary principal never leaks.
      principalManager.unsetTemporaryServerPrincipal()
    }
    return true
  }

  /**
   * Adds a List-Unsubscribe link with a signed, URL-encoded token and a one-click POST marker. For
   * an issue, List-ID carries the id and summary as a base64 UTF-8 encoded word, so non-ASCII
   * summaries stay valid in a header. Example: issue ABC-1, summary Bug gives the phrase "ABC-1
   * Bug" and the header "=?utf-8?B?…?= <ABC-1>".
   */
  private fun addUnsubscribeOptions(builder: MailMessageBuilder, recipient: XdUser, issue: XdIssue?) {
    val token = urlEncode(entitySigningService.newSign(recipient, issue, SignatureDuration.UNSUBSCRIBE))
    builder.addCustomHeader(
      "List-Unsubscribe",
      "<" + locationService.absolutePath + "/api/unsubscribe?token=" + token + ">"
    )
    builder.addCustomHeader("List-Unsubscribe-Post", "List-Unsubscribe=One-Click")
    if (issue != null) {
      val phrase = issue.idReadable + " " + issue.summary
      val encodedSummary = "=?utf-8?B?" + Base64.getEncoder().encodeToString(phrase.toByteArray(StandardCharsets.UTF_8)) + "?="
      builder.addCustomHeader("List-ID", "$encodedSummary <${issue.idReadable}>")
    }
  }

  /**
   * Skipped when the issue is removed, already lists the recipient, or the database is read-only.
   */
  override fun handleNotificationSent() {
    issue?.let {
      if (!it.isRemoved && !alreadyNotified && !isReadonly) {
        it.notifiedUsers.add(recipient)
      }
    }
  }

  /**
   * Renders subject of mail message.
   *
   * @return mail message subject
   * @throws MessagingException if the subject is missing or contains line breaks
   */
  private fun renderSubject() = render(NotificationComponentType.EMAIL_SUBJECT)?.also { subject ->
    if (subject.contains("\n") || subject.contains("\r")) {
      throw MessagingException(localizer.localizedMsg("SendNotificationJob.Subject_contains_line_breaks"))
    }
  } ?: throw MessagingException(localizer.localizedMsg("SendNotificationJob.Subject_contains_line_breaks"))

  /**
   * A missing HTML body aborts sending with a MessagingException.
   */
  private fun renderHtmlBody() =
    render(NotificationComponentType.EMAIL_BODY) ?: throw MessagingException(localizer.localizedMsg("SendNotificationJob.Undefined_email_body"))

  /**
   * The text body comes from the JABBER_BODY component; null is allowed and makes the caller fall
   * back to HTML.
   */
  private fun renderTextBody(): String? = render(NotificationComponentType.JABBER_BODY)

  /**
   * Reply-To is set only when the provider returns an address for the project.
   */
  private fun MailMessageBuilder.setReplyTo() {
    notificationProvider.getReplyToEmail(ctxProject)?.let {
      setReplyTo(it)
    }
  }

  /**
   * The provider's per-project display name wins; otherwise the notification sender's visible name
   * is used, and it may be null.
   */
  private fun MailMessageBuilder.setCustomFrom() {
    val email = notificationProvider.getFromEmailFor(ctxProject)
    val personal = notificationProvider.getFromPersonalFor(ctxProject) ?: notification.sender?.visibleName
    setFrom(email, personal)
  }

  private fun MailMessageBuilder.setCustomTo() {
    addTo(recipient.email!!, recipient.visibleName)
  }

  /**
   * No issue gives a system id. A first mail gives the issue's root id, which later mails cite.
   * Later mails to a user already notified get a fresh issue id.
   */
  private fun generateId(): String {
    val issue = this.issue
    return when {
      issue == null ->
        messageIdUtils.generateSystemId()
      alreadyNotified ->
        messageIdUtils.generateIssueId()
      else ->
        messageIdUtils.generateRootId(issue.entity)
    }
  }

  companion object : KLogging() {
    /**
     * Channel id that this job reports for email.
     */
    private const val EMAIL_SUFFIX: String = "EM"
  }
}
