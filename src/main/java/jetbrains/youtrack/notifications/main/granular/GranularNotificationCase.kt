/*
 * Base for granular notification cases: it supplies helpers that build preview data from a real
 * issue. createTestChange takes the first merge in reverseEventMerges order that has an adaptable
 * event. It maps that merge's visible events to notification adapters and wraps them with an issue
 * snapshot. createTestReason builds a CompositeReason from the recipient's "assigned to me"
 * saved-search rule and star rule, when either exists.
 */
package jetbrains.youtrack.notifications.main.granular

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.AbstractNotificationCase
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.event.merge.reverseEventMerges
import jetbrains.youtrack.notifications.data.DigestIssueChangeAdapter
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.data.NotificationIssueChangeAdapter
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.analyzer.SavedSearchReason
import jetbrains.youtrack.notifications.analyzer.TagReason
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.notifications.data.event.eventNotificationMapper
import jetbrains.charisma.persistent.issueFolders.starService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.asSequence

@Deprecated("Granular notifications are not maintained")
abstract class GranularNotificationCase(name: String, l10nTitleId: String, l10nDescriptionId: String) : AbstractNotificationCase(name, l10nTitleId, l10nDescriptionId) {

  override val isDataPersistable: Boolean
    get() = false

  protected fun createTestChange(issue: XdIssue): NotificationIssueChangeAdapter {
    val testMerge = findTestEventMerge(issue)
    val adapters = createTestAdapters(testMerge)
    return DigestIssueChangeAdapter(adapters, testMerge, IssueEntitySnapshotAdapter(issue))
  }

  private fun createTestAdapters(testMerge: EventMerge): List<EventNotificationAdapter> {
    // Events the mapper cannot adapt come back as null and are dropped.
    var adapters = testMerge.getVisibleEvents().mapNotNull { eventNotificationMapper.createAdapter(it) }
    // Both categories are fetched by bean name and compared by equality with each adapter's
    // category.
    val icc = ServiceLocator.getBean("issueCreatedCategory") as EventCategory
    val ctc = ServiceLocator.getBean("commentTextCategory") as EventCategory
    // Special rule for issue created event: keep only issue created and comment events
    if (adapters.any { it.adaptedEventCategory == icc }) {
      // For example, adapters for created, comment and field-change events become just created and
      // comment. A merge without a created event is returned unfiltered.
      adapters = adapters
          .filter { it.adaptedEventCategory == icc || it.adaptedEventCategory == ctc }
    }
    return adapters
  }

  private fun findTestEventMerge(issue: XdIssue): EventMerge {
    // Materialized once so emptiness can be checked before searching.
    val reverseMerges = issue.reverseEventMerges.toList()
    if (reverseMerges.isEmpty()) {
      // A separate message from the one below tells "no events at all" apart from "no adaptable
      // events".
      throw IllegalArgumentException("Corrupted issue " + issue.idReadable + " has no events")
    }

    return reverseMerges
        .firstOrNull {
          // Uses the mapper as the visibility filter, so the chosen merge has at least one event
          // that createTestAdapters can turn into an adapter.
          it.getVisibleEvents { event -> eventNotificationMapper.createAdapter(event) != null }
              .toList()
              .isNotEmpty()
        } ?: throw IllegalArgumentException("Test issue ${issue.idReadable} has no visible changes")
  }

  /**
   * Starts empty; each rule found adds one reason tied to the target issue's id, so a user with
   * neither rule gets an empty reason.
   */
  protected fun createTestReason(to: XdUser, targetIssue: NotificationIssueAdapter): CompositeReason {
    val reason = CompositeReason()
    findAssignedToMeRule(to)?.apply { reason.addSavedSearchReason(SavedSearchReason(this, targetIssue.id)) }
    findStarRule(to)?.apply { reason.addTagReason(TagReason(this, targetIssue.id)) }
    return reason
  }

  private fun findAssignedToMeRule(user: XdUser): XdWatchRule? {
    // Matches the folder by its localized name in the server locale. A renamed folder, or a
    // different server locale, finds no rule and adds no saved-search reason.
    val assignedToMe = localizer.localizedMsgInServerLocale("youtrack.savedsearch.assigned_to_me.name")
    return user.watchRules.asSequence().firstOrNull { it.watchFolder.name == assignedToMe }
  }

  private fun findStarRule(user: XdUser): XdWatchRule? {
    // Matches the star folder by identity rather than by name.
    val star = starService.findStar(user)
    return user.watchRules.firstOrNull(XdWatchRule::watchFolder eq star)
  }
}
