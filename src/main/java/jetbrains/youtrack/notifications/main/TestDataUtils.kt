/*
 * Builds a sample notification change and reason for an issue from data it already holds.
 * createTestChange picks one event merge with a visible, adaptable event. It maps that merge's
 * events to adapters and wraps them, with a snapshot of the issue, in a DigestIssueChangeAdapter.
 * createTestReason and createTagTestReason build a CompositeReason only from the watch rules the
 * recipient already has.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.category.comment.commentTextCategory
import jetbrains.youtrack.event.category.issue.issueCreatedCategory
import jetbrains.youtrack.event.merge.getReverseEventMerges
import jetbrains.youtrack.notifications.analyzer.CompositeReason
import jetbrains.youtrack.notifications.analyzer.SavedSearchReason
import jetbrains.youtrack.notifications.analyzer.TagReason
import jetbrains.youtrack.notifications.data.DigestIssueChangeAdapter
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.data.NotificationIssueChangeAdapter
import jetbrains.youtrack.notifications.data.event.eventNotificationMapper
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.watchRules
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

fun createTestChange(issue: XdIssue): NotificationIssueChangeAdapter {
    // Throws IllegalArgumentException when the issue has no merges, or when no merge has a visible
    // event the mapper can adapt, so callers never get an empty change.
    val merge = findTestEventMerge(issue)
    val adapters = createTestAdapters(merge)
    return DigestIssueChangeAdapter(adapters, merge, IssueEntitySnapshotAdapter(issue));
}

private fun createTestAdapters(merge: EventMerge): List<EventNotificationAdapter> {
    val mapper = eventNotificationMapper
    // Drops events that have no adapter (createAdapter returns null) and events that are not
    // visible.
    var adapters = merge.cumulativeProxyEvents.mapNotNull { event ->
        mapper.createAdapter(event)?.takeIf {
            event.isVisible
        }
    }
    val icc = issueCreatedCategory
    val ctc = commentTextCategory
    // showing only issue created and comment message when issue is created
    if (adapters.any { it.adaptedEventCategory == icc }) {
        adapters = adapters.filter { adapter ->
            adapter.adaptedEventCategory == icc || adapter.adaptedEventCategory == ctc
        }
    }
    return adapters;
}


private fun findTestEventMerge(issue: XdIssue): EventMerge {
    // Collected into a list so the emptiness check and the search below walk the same merges.
    val reverseMerges = getReverseEventMerges(issue).toList()
    if (reverseMerges.isEmpty()) {
        throw IllegalArgumentException("Corrupted issue ${issue.idReadable} has no events")
    }
    val mapper = eventNotificationMapper
    // Takes the first merge in the order getReverseEventMerges yields, not necessarily the one
    // with the most changes.
    val testMerge = reverseMerges.firstOrNull {
        it.cumulativeProxyEvents.any {
            event -> mapper.hasAdapter(event) && event.isVisible
        }
    }
    return if (testMerge == null) {
        throw IllegalArgumentException("Test issue ${issue.idReadable} has no visible changes")
    } else {
        testMerge
    }
}

fun createTestReason(to: XdUser, targetIssue: NotificationIssueAdapter): CompositeReason {
    return CompositeReason().apply {
        // Each part is added only if the user has the matching rule; with neither rule, the
        // CompositeReason is empty.
        findAssignedToMeRule(to)?.let {
            addSavedSearchReason(SavedSearchReason(it, targetIssue.id))
        }
        findStarRule(to)?.let {
            addTagReason(TagReason(it, targetIssue.id))
        }
    }
}

fun createTagTestReason(to: XdUser, targetIssue: NotificationIssueAdapter): CompositeReason {
    return CompositeReason().apply {
        findStarRule(to)?.let {
            addTagReason(TagReason(it, targetIssue.id))
        }
    }
}

private fun findAssignedToMeRule(user: XdUser): XdWatchRule? {
    // Matches the folder by its name in the server locale, so a renamed folder is not found and
    // null is returned.
    val assignedToMe = localizer.localizedMsgInServerLocale("youtrack.savedsearch.assigned_to_me.name")
    return user.watchRules.asSequence().firstOrNull { it.watchFolder.name == assignedToMe }
}

private fun findStarRule(user: XdUser): XdWatchRule? {
    val star = starService.findStar(user)
    // Filters in the query by the star folder found for this user rather than iterating every
    // rule.
    return user.watchRules.firstOrNull(XdWatchRule::watchFolder eq star)
}
