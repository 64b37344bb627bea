/*
 * Decides whether a notification reason applies to an event. Both filterBy and match first merge
 * the masks of the reason's saved-search and tag sub-reasons with ByteUtil.or, then call
 * matchMask. matchMask picks a test by event category. Tag and star events are checked against the
 * links the event added or removed, and issue-created, comment and description events also match
 * through user mentions.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.util.ByteUtil
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.category.comment.commentTextCategory
import jetbrains.youtrack.event.category.issue.descriptionCategory
import jetbrains.youtrack.event.category.issue.issueCreatedCategory
import jetbrains.youtrack.event.category.issue.starCategory
import jetbrains.youtrack.event.category.issue.tagsCategory
import jetbrains.youtrack.notifications.data.event.eventNotificationMapper

fun Sequence<Event>.filterBy(
        reason: NotificationReason
): Sequence<Event> {
    // The masks are folded once, outside the filter lambda, so each event reuses them; with no
    // sub-reasons the fold yields 0.
    val searchMask = reason.savedSearchReasons.fold(0) { left, it -> ByteUtil.or(left, it.mask) }
    val tagMask = reason.tagReasons.fold(0) { left, it -> ByteUtil.or(left, it.mask) }
    val totalMask = ByteUtil.or(searchMask, tagMask)
    return filter { reason.matchMask(it, searchMask, totalMask) }
}

fun NotificationReason.match(
        event: Event
): Boolean {
    val searchMask = savedSearchReasons.fold(0) { left, reason -> ByteUtil.or(left, reason.mask) }
    val tagMask = tagReasons.fold(0) { left, reason -> ByteUtil.or(left, reason.mask) }
    val totalMask = ByteUtil.or(searchMask, tagMask)
    return matchMask(event, searchMask, totalMask)
}

private fun NotificationReason.matchMask(
        event: Event,
        searchMask: Int,
        totalMask: Int
): Boolean {
    // An event with no mask from the mapper never matches, not even through tags or mentions.
    val eventMask = eventNotificationMapper.getMask(event) ?: return false
    return when (event.category) {
        // Here only the saved-search mask is tested against NOTIFY_ON_ISSUE_UPDATE, so tag rule
        // masks alone never pass this first check.
        tagsCategory -> RuleType.`is`(searchMask, RuleType.NOTIFY_ON_ISSUE_UPDATE.mask) || hasTaggedReason(event) || hasUntaggedReason(event)
        // Star events match only through tag reasons, never through the mask comparison.
        starCategory -> hasTaggedReason(event) || hasUntaggedReason(event)
        // When the mask test fails, a mention of the reason's target still makes these events
        // match.
        issueCreatedCategory, commentTextCategory, descriptionCategory -> RuleType.`is`(totalMask, eventMask) || withUserMention(event)
        else -> RuleType.`is`(totalMask, eventMask)
    }
}

private fun NotificationReason.withUserMention(
        event: Event
): Boolean {
    // This matches when the event's target is the underlying entity of any mention reason.
    if (!mentionReasons.isEmpty() && mentionReasons.any { event.target == it.underlyingEntity }) {
        return true
    }

    return false
}

private fun NotificationReason.hasTaggedReason(
        event: Event
): Boolean {
    // Only tag reasons whose mask passes the NOTIFY_ON_TAG test count, and only when their tag is
    // among the event's added links.
    return tagReasons
            .filter { RuleType.NOTIFY_ON_TAG.`is`(it.mask) }
            .any { event.addedLinks.contains(it.underlyingEntity) }
}

private fun NotificationReason.hasUntaggedReason(
        event: Event
): Boolean {
    // This mirrors hasTaggedReason, using NOTIFY_ON_UNTAG and the event's removed links.
    return tagReasons
            .filter { RuleType.NOTIFY_ON_UNTAG.`is`(it.mask) }
            .any { event.removedLinks.contains(it.underlyingEntity) }
}
