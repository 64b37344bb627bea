/*
 * Wraps one event merge and derives what notification analysis needs from it: adapters for its
 * non-silent cumulative events, a combined mask, a silent flag and per-recipient digest adapters.
 * nonSilentAdapters feeds cumulativeMask, mask adjusts that by event kind, and silent reads mask.
 * All of these are lazy, so each is computed once per instance on first use. toIssueAdapter
 * filters the shared adapters for one recipient under a temporary server principal.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.exodus.util.ByteUtil
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.event.category.issue.issueCreatedCategory
import jetbrains.youtrack.event.category.issue.issueDeletedCategory
import jetbrains.youtrack.event.category.issue.issueVisibilityCategory
import jetbrains.youtrack.event.category.issue.projectCategory
import jetbrains.youtrack.notifications.data.DigestIssueChangeAdapter
import jetbrains.youtrack.notifications.data.event.eventNotificationMapper

class EventMergeAdapter(val merge: EventMerge) {
    /**
     * Returns list of non-silent updates
     */
    val nonSilentAdapters: List<EventNotificationAdapter> by lazy {
        val silentMarker = silentApplyEventMarker.id
        val systemMarker = systemApplyEventMarker.id

        merge.cumulativeEvents.mapNotNull { e ->
            val marker = e.marker
            // Events carrying the silent or system marker are dropped here, so they never reach
            // the mask or any recipient's adapter list.
            if (marker == silentMarker || marker == systemMarker) {
                return@mapNotNull null
            }

            val event = e.category.createProxyEvent(e)
            eventNotificationMapper.createAdapter(event)
        }
    }

    private val cumulativeMask: Int by lazy {
        val mapper = eventNotificationMapper
        // Each adapter's event mask is combined into the accumulator. An event without a mask
        // contributes 0, and a merge with no non-silent adapters yields 0.
        nonSilentAdapters.fold(0) { acc, adapter ->
            val mask = mapper.getMask(adapter.event) ?: 0
            ByteUtil.or(acc, mask)
        }
    }

    val mask: Int by lazy {
        // The first matching branch wins. A created issue, silent or not, calls set with false,
        // even if visibility also changed. A non-silent visibility or deletion event calls set
        // with true. Otherwise the cumulative mask is used unchanged.
        when {
            hasEvent(issueCreatedCategory) -> RuleType.NOTIFY_ON_ISSUE_UPDATE.set(cumulativeMask, false)
            hasNonSilentEvent(issueVisibilityCategory) -> RuleType.NOTIFY_ON_ISSUE_UPDATE.set(cumulativeMask, true)
            hasNonSilentEvent(issueDeletedCategory) -> RuleType.NOTIFY_ON_ISSUE_UPDATE.set(cumulativeMask, true)
            else -> cumulativeMask
        }
    }

    val silent: Boolean by lazy {
        val silentMarkerId = silentApplyEventMarker.id
        val systemMarkerId = systemApplyEventMarker.id
        // True when every raw event is silent or system-marked, or when the non-silent events add
        // up to an empty mask. EventMergeAnalyzer creates no job for a silent merge.
        merge.events.all { it.marker == silentMarkerId || it.marker == systemMarkerId } || mask == 0
    }

    /**
     * Categories are compared by identity, and found events are cached in cumulativeEventCache.
     */
    private fun firstEvent(category: EventCategory): Event? =
        cumulativeEventCache.getOrPut(category) {
            merge.cumulativeEvents.find { it.category === category }
        }

    /**
     * Only the first event of the category is checked. If that one is silent or system-marked, the
     * result is null even when a later event of the same category is not.
     */
    fun firstNonSilentEvent(category: EventCategory): Event? {
        val event = firstEvent(category) ?: return null
        val marker = event.marker
        return if (marker == silentApplyEventMarker.id || marker == systemApplyEventMarker.id) {
            null
        } else {
            event
        }
    }

    fun hasEvent(category: EventCategory) = firstEvent(category) != null
    private fun hasNonSilentEvent(category: EventCategory) = firstNonSilentEvent(category) != null

    fun toIssueAdapter(issueSnapshot: NotificationIssueAdapter,
                       recipient: XdUser,
                       recipientReason: NotificationReason,
                       recipientLostAccess: Boolean): DigestIssueChangeAdapter? {
        // A recipient who lost access gets an adapter with no changes. Its hasEvent answers only
        // DELETED, PERMITTED and PROJECT, checked across all events whatever their marker.
        if (recipientLostAccess) {
            return object : DigestIssueChangeAdapter(emptyList(), merge, issueSnapshot) {
                override fun hasEvent(categoryName: String) = when (categoryName) {
                    "DELETED" -> this@EventMergeAdapter.hasEvent(issueDeletedCategory)
                    "PERMITTED" -> this@EventMergeAdapter.hasEvent(issueVisibilityCategory)
                    "PROJECT" -> this@EventMergeAdapter.hasEvent(projectCategory)
                    else -> false
                }
            }
        }

        val user = recipient.entity

        val adapters = try {
            // The recipient is the temporary server principal while isVisible and the filters are
            // evaluated. The finally block unsets it even on the early null return or an
            // exception.
            principalManager.setTemporaryServerPrincipal(user)
            val filtered = nonSilentAdapters
                    .filter {
                        // An adapter is kept only if the reason matches its event, the event is
                        // visible, and no notification filter rejects it.
                        recipientReason.match(it.event)
                                && it.event.isVisible
                                && !notificationFilters.filters.any { f -> f.reject(recipientReason, it.event, recipient.entity) }
                    }

            // Null tells the caller nothing is left to notify this recipient about.
            if (filtered.isEmpty()) {
                return null
            }
            filtered
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }

        return DigestIssueChangeAdapter(adapters, merge, issueSnapshot)
    }

    /**
     * Filled by firstEvent. Because getOrPut treats a stored null as absent, a category with no
     * event is searched again on each call.
     */
    private val cumulativeEventCache = mutableMapOf<EventCategory, Event?>()
}
