/*
 * Presents a merged issue change in the older granular notification shape, on top of
 * DigestIssueChangeAdapter. The before and after snapshots each open a new transient transaction,
 * roll the issue back relative to the merge's first or last timestamp, wrap the result in
 * IssueSnapshotAdapter and call revert() in a finally block. The other properties filter the
 * inherited events by adapter type, and each one is recomputed on every read.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.event.adapter.AttachmentsEventAdapter
import jetbrains.youtrack.event.adapter.EntityCustomFieldEventAdapter
import jetbrains.youtrack.event.adapter.LinksEventAdapter
import jetbrains.youtrack.event.rollback.revertToStateAfterTime
import jetbrains.youtrack.event.rollback.revertToStateBeforeTime
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.toXd
import kotlinx.dnq.query.emptyQuery
import org.joda.time.DateTime

@Deprecated("Granular notifications are not maintained")
internal class GranularIssueChangeAdapter(
    adapters: Iterable<EventNotificationAdapter>,
    merge: EventMerge,
    changedIssue: NotificationIssueAdapter
) : DigestIssueChangeAdapter(adapters, merge, changedIssue) {
    /**
     * First AttachmentsEventAdapter among the events, or null when the merge has none; the
     * attachment getters then fall back to an empty query.
     */
    private val attachmentsEventAdapter: AttachmentsEventAdapter? =
        events.firstOrNull { it is AttachmentsEventAdapter } as AttachmentsEventAdapter?

    @Deprecated("")
    val before: NotificationIssueAdapter? get() = DnqUtils.getTransientStore().transactional(isNew = true) {
        try {
            // State before merge.firstTimestamp; a null result makes before return null.
            val revertedIssue = revertToStateBeforeTime(issue.adaptedIssue.toXd<XdIssue>(), merge.firstTimestamp)
            revertedIssue?.let { IssueSnapshotAdapter(revertedIssue) }
        } finally {
            // Runs in finally, so it executes whether the rollback returns a snapshot, yields null
            // or throws.
            revert()
        }
    }

    @Deprecated("")
    val after: NotificationIssueAdapter? get() = DnqUtils.getTransientStore().transactional(isNew = true) {
        try {
            // Same as before, but uses merge.lastTimestamp and the state after it.
            val revertedIssue = revertToStateAfterTime(issue.adaptedIssue.toXd<XdIssue>(), merge.lastTimestamp)
            revertedIssue?.let { IssueSnapshotAdapter(revertedIssue) }
        } finally {
            revert()
        }
    }

    @Deprecated("")
    val customFieldChanges: Iterable<DeprecatedFieldChangeAdapter> get() {
        return events.filterIsInstance<EntityCustomFieldEventAdapter>().map { DeprecatedFieldChangeAdapter(it) }
    }

    /**
     * Each added value is cast to XdIssueAttachment to get its entity.
     */
    @Deprecated("")
    val addedAttachments: Iterable<Entity> get() = attachmentsEventAdapter?.addedValues?.map { (it as XdIssueAttachment).entity } ?: XdIssueAttachment.emptyQuery().entityIterable

    @Deprecated("")
    val removedAttachments: Iterable<Entity> get() = attachmentsEventAdapter?.removedValues?.map { (it as XdIssueAttachment).entity } ?: XdIssueAttachment.emptyQuery().entityIterable


    /**
     * Collects additions from every LinksEventAdapter and tags each link with the name of the
     * event it came from.
     */
    @get:Deprecated("")
    val addedLinks: Iterable<DeprecatedLinkAdapter> get() = events
            .filterIsInstance<LinksEventAdapter>()
            .flatMap { le -> le.addedValues.map { DeprecatedLinkAdapter(it, le.name) } }

    @get:Deprecated("")
    val removedLinks: Iterable<DeprecatedLinkAdapter> get() = events
            .filterIsInstance<LinksEventAdapter>()
            .flatMap { le -> le.removedValues.map { DeprecatedLinkAdapter(it, le.name) } }

    @Deprecated("")
    fun getWhen(user: Entity): String {
        // Locale and time zone come from currentUser's general profile, and endTimestamp is
        // printed as a humanDateTime string.
        val formatter = DateFormats.getFormatter("humanDateTime").withLocale(currentUser.generalProfile.locale)
        return formatter.print(DateTime(endTimestamp, currentUser.generalProfile.timeZone))
    }
}
