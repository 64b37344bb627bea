package jetbrains.youtrack.notifications.plugin

import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiJsAcceptsJson
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiJsOptional
import jetbrains.youtrack.core.annotations.ApiKtIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.notifications.notificationService
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * Statistics counter keys. Renaming any of them starts a separate counter.
 */
private const val STATISTICS_CATEGORY = "workflow"
private const val STATISTICS_JABBER_TO_USER = "jabberNotificationToUser"
private const val STATISTICS_EMAIL_TO_USER = "emailNotificationToUser"
private const val STATISTICS_EMAIL_TO_GROUP = "groupNotification"

/**
 * Sends an email notification to all of the users who are members of the group.
 *
 * @example
 * issue.oldValue('permittedGroup').notifyAllUsers('Visibility has been changed',
 *   'The visibility group for the issue ' + issue.getId() +
 *   ' has been changed to ' + permittedGroup.name);
 */
@ApiDoc("""Sends an email notification to all of the users who are members of the group.
@example
issue.oldValue('permittedGroup').notifyAllUsers('Visibility has been changed',
  'The visibility group for the issue ' + issue.getId() +
  ' has been changed to ' + permittedGroup.name);""")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
fun XdUserGroup.notifyAllUsers(
  /**
   * The subject line of the email notification.
   */
  @ApiDoc("The subject line of the email notification.")
  subject: String,

  /**
   * The message text of the email notification.
   */
  @ApiDoc("The message text of the email notification.")
  body: String
) {
  // This counts once per group call. Each member's notify also bumps the per-user email counter,
  // so a group of three adds 1 here and 3 there.
  statisticsService.incForInstance(StatisticsFeatureDescription(STATISTICS_CATEGORY, STATISTICS_EMAIL_TO_GROUP))
  // Each member goes through notify with the own-changes setting respected. Banned members are
  // skipped, and so is the current user if their profile turns off notifications on own changes.
  users.asSequence().forEach { it.notify(subject, body) }
}


/**
 * Sends an email notification to the email address that is set in the user profile.
 * Same as _notify&#40;subject, body, false&#41;_.
 * @param subject
 *         The subject line of the email notification.
 * @param body
 *         The message text of the email notification.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiJsDocIgnore
fun XdUser.notify(
  /**
   * The subject line of the email notification.
   */
  subject: String,

  /**
   * The message text of the email notification.
   */
  body: String
) {
  // Passing false keeps the recipient's notify-on-own-changes setting in force.
  notify(subject, body, false)
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiKtIgnore
@ApiJsDocIgnore
fun XdUser.notify(
  /**
   * The subject line of the email notification.
   */
  subject: String,

  /**
   * The message text of the email notification.
   */
  body: String,

  /**
   * If _false_, the message is not sent when changes are performed on behalf of the current user.
   * Otherwise, the message is sent anyway.
   */
  ignoreNotifyOnOwnChangesSetting: Boolean) {
  notify(subject, body, ignoreNotifyOnOwnChangesSetting, null)
}

/**
 * Sends an email notification to the email address that is set in the user profile.
 * @param subject
 *         The subject line of the email notification.
 * @param body
 *         The message text of the email notification.
 * @param ignoreNotifyOnOwnChangesSetting
 *         If _false_, the message is not sent when changes are performed on behalf of the current user.
 *          Otherwise, the message is sent anyway.
 * @param project
 *         When set, the email address that is used as the 'From' address for the specified project is used to send the message.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""Sends an email notification to the email address that is set in the user profile.""")
@ApiJsAcceptsJson
fun XdUser.notify(
  @ApiDoc("""The subject line of the email notification.""")
  subject: String,

  @ApiDoc("""The message text of the email notification.""")
  body: String,

  @ApiDoc("""If `false`, the message is not sent when changes are performed on behalf of the current user. Otherwise, the message is sent anyway.""")
          @ApiJsOptional
  ignoreNotifyOnOwnChangesSetting: Boolean,

  @ApiDoc("When set, the email address that is used as the 'From' address for the specified project is used to send the message.")
          @ApiJsOptional
  project: XdProject?
) {
  // The sender is the logged-in user, or null outside a user session. With a null sender only the
  // ban check applies.
  sendMail(subject, body, loggedInUserOrNull, ignoreNotifyOnOwnChangesSetting, project)
}


/**
 * Sends an email notification to the email address that is set in the user profile. An alias
 * for _notify&#40;subject, body, true&#41;_.
 * @param subject
 *         The subject line of the email notification.
 * @param body
 *         The message text of the email notification.
 */
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("""Sends an email notification to the email address that is set in the user profile. An alias for notify(subject, body, true).""")
fun XdUser.sendMail(subject: String, body: String) {
  // This passes no sender, so the own-changes rule never matches and the mail goes out with no
  // sender. Banned recipients are still skipped.
  sendMail(subject, body, null)
}

/**
 * Sends a notification message over Jabber. Similar to the `notify`
 * method, the message won't be sent on own changes and corresponding flag unchecked.
 */
@ApiDoc("""Sends a notification message over Jabber. Similar to the `notify`
method, the message won't be sent on own changes and corresponding flag unchecked.""")
@ApiMethod(scopes = [ApiScope.WORKFLOW])
fun XdUser.sendJabber(
  /**
   * The message text for the Jabber notification.
   */
  @ApiDoc("The message text for the Jabber notification.")
  message: String) {
  // This is counted before the check, so skipped messages are counted too.
  statisticsService.incForInstance(StatisticsFeatureDescription(STATISTICS_CATEGORY, STATISTICS_JABBER_TO_USER))
  // The logged-in user is the sender, so own changes follow the recipient's profile setting.
  if (shouldNotify(this, loggedInUserOrNull?.toXd<XdUser>())) {
    notificationService.notifyInstantJabber(this, message)
  }
}


// internals
private fun XdUser.sendMail(subject: String,
                            body: String,
                            currentUser: Entity?,
                            ignoreNotifyOnOwnChangesSetting: Boolean = false,
                            project: XdProject? = null) {
  // This is counted before any check, so sends that end up skipped still increment it.
  statisticsService.incForInstance(StatisticsFeatureDescription(STATISTICS_CATEGORY, STATISTICS_EMAIL_TO_USER))

  val recipient = this
  val sender = currentUser?.toXd<XdUser>()

  // When the flag is true, no sender is passed, so only the ban check applies.
  if (shouldNotify(recipient, if (ignoreNotifyOnOwnChangesSetting) null else sender)) {
    notificationService.notifyInstantEmail(recipient, sender, project, subject, body)
  }
}

/**
 * Banned recipients never get a message. A recipient who is also the sender follows their own
 * profile setting. Anyone else is notified. A null sender never equals the recipient.
 */
private fun shouldNotify(to: XdUser, from: XdUser? = null): Boolean {
  return when {
      to.banned -> false

      to == from -> userProfileService.getNotificationsProfile(to).isNotifyOnOwnChanges

      else -> true
  }
}
