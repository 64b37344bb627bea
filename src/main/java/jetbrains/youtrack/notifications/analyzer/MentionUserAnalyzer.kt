/*
 * Scans newly set comment and description text for @login mentions and records a mention reason
 * for each matching user who has mention notifications on and can read the target. analyze picks
 * adapters by category, and findMentions splits the text into mention tokens. findUsersByLogin
 * resolves chained logins, and tryToAppendMentionReasons filters those users and writes into the
 * NotificationAnalysisMutable passed at construction.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.service.userFilterService
import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import mu.KLogging

class MentionUserAnalyzer(private val reasonIssueId: String,
                          private val tasks: NotificationAnalysisMutable) {

  fun analyze(adapters: Iterable<EventNotificationAdapter>) {
    // Categories are compared by identity, so these beans must be the same instances that the
    // adapters hold.
    val issueCommentMentionCategory = ServiceLocator.getBean("commentTextCategory") as EventCategory
    val issueDescriptionMentionCategory = ServiceLocator.getBean("descriptionCategory") as EventCategory
    adapters
        .filter { it.adaptedEventCategory === issueCommentMentionCategory || it.adaptedEventCategory === issueDescriptionMentionCategory }
        .forEach { adapter ->
          val event = adapter.event
          // Only events without an old value are scanned, so editing existing text adds no
          // mentions.
          if (event.oldPropertyValue == null) {
            findMentions(event)
          }
        }
  }

  private fun findMentions(event: Event) {
    var entity: Entity? = null
    val text = event.newPropertyValue as String?
    if (!text.isNullOrEmpty()) {
      // The appended separator closes a mention that ends the text: "hi @bob" becomes "hi @bob ",
      // and the final space ends the mention "bob".
      val actualText = text + DEFAULT_LOGIN_SEPARATOR
      val length = actualText.length
      var currentMentionMark = -1
      for (i in 0 until length) {
        val c = actualText[i]
        if (currentMentionMark != -1) {
          // A mention ends at the separator or at a character that is not valid in a login; the
          // underscore prefix lets that one character be tested as a login.
          if (c == DEFAULT_LOGIN_SEPARATOR || !LoginUtils.isValidLogin(DEFAULT_VALID_LOGIN_PREFIX + c)) {
            // A bare '@' with nothing after it triggers no lookup.
            if (i > currentMentionMark + 1) {
              if (entity == null) {
                // The event target is read only once a first non-empty mention is found, and it is
                // then reused for later mentions.
                entity = event.target
              }
              val mention = actualText.substring(currentMentionMark + 1, i)
              tryToAppendMentionReasons(entity, mention)
            }
            currentMentionMark = -1
          }
        } else if (c == USER_LOGIN_MARK) {
          currentMentionMark = i
        }
      }
    }
  }

  private fun tryToAppendMentionReasons(targetEntity: Entity, mention: String) {
    val users = findUsersByLogin(mention)
    if (users.isEmpty()) {
      logger.info { "No users found for mention [${targetEntity.id}:$mention]" }
    } else {
      for (user in users) {
        // Users who turned off mention notifications are skipped before their access is checked.
        if (!userProfileService.getNotificationsProfile(user).isMentionNotificationsEnabled) {
          logger.info { "Skip mention of user ${user.login} in [${targetEntity.id}:$mention] - disabled @Mention" }
        } else if (isAccessible(targetEntity, user)) {
          tasks.addMentionReason(user, targetEntity, reasonIssueId)
        } else {
          logger.info { "Skip mention of user ${user.login} in [${targetEntity.id}:$mention] - no access" }
        }
      }
    }
  }

  private fun findUsersByLogin(mention: String): List<XdUser> {
    var remainder = mention
    val res = ArrayList<XdUser>()

    // greedily match logins chained by '@'
    var user: XdUser? = userFilterService.searchGreedyByLogin(remainder)?.toXd()
    while (user != null) {
      res.add(user)
      remainder = remainder.substring(user.login.length)
      user = if (remainder.isNotEmpty() && remainder[0] == USER_LOGIN_MARK) {
        remainder = remainder.substring(1)
        if (remainder.isNotEmpty())
          userFilterService.searchGreedyByLogin(remainder)?.toXd()
        else null
      } else null
    }

    return res
  }

  private fun isAccessible(entity: Entity,
                           user: XdUser): Boolean {
    val xdEntity = entity.toXd<XdEntity>()
    // An issue needs read access; a comment needs read access to both the comment and its issue;
    // any other entity type counts as inaccessible.
    if (xdEntity is XdIssue && xdEntity.isAccessible(Operation.READ, user)) {
      return true
    } else if (xdEntity is XdIssueComment) {
      return xdEntity.isAccessible(Operation.READ, user)
          && xdEntity.issue.isAccessible(Operation.READ, user)
    }
    return false
  }

  companion object : KLogging() {
    private const val USER_LOGIN_MARK = '@'
    private const val DEFAULT_LOGIN_SEPARATOR = ' '
    private const val DEFAULT_VALID_LOGIN_PREFIX = "_"
  }
}
