// Stand-in for the host application: records the changes of issues as events and hands them on as merges.
package jetbrains.youtrack.event

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype.Companion.STORAGE_PREFIX as CUSTOM_FIELD_PREFIX
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.exodus.database.EntityChange
import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.exodus.database.StoreCommitHook
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.category.EventCategories
import jetbrains.youtrack.event.merge.EventMergeImpl
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.event.rollback.EventValues
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.stereotype.Component
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

/**
 * While this bean lives, every change a user makes (in a transaction run for a logged-in user) to an issue
 * or a comment is stored as events (XdRealEvent), and after the commit the events of each issue are handed
 * as one merge to every EventMergeConsumer bean that is enabled for the issue. Changes made with no user
 * logged in are not recorded.
 */
@Component("eventRecorder")
class EventRecorder {
    @PostConstruct
    fun start() {
        val hooks = InMemoryEntityStore.default.hooks
        if (RecordingHook !in hooks) hooks.add(RecordingHook)
    }

    @PreDestroy
    fun stop() {
        InMemoryEntityStore.default.hooks.remove(RecordingHook)
    }
}

private object RecordingHook : StoreCommitHook {
    private val logger = KLogging().logger

    private class Recording(val author: XdUser, val timestamp: Long) {
        val batches = HashMap<Entity, Long>()
    }

    override fun beforeCommit(session: TransientStoreSession, changes: List<EntityChange>) {
        val user = loggedInUserOrNull ?: return
        val recording = Recording(user.toXd(), System.currentTimeMillis())
        for (change in changes) {
            when (change.entity.type) {
                XdIssue.entityType -> if (!change.isRemoved) recordIssue(recording, change)
                XdIssueComment.entityType -> if (!change.isRemoved) recordComment(recording, change)
            }
        }
    }

    private fun recordIssue(r: Recording, change: EntityChange) {
        val issue = change.entity
        val original = change.original
        if (original == null) {
            record(r, EventCategories.issueCreated, XdEventType.ADD, issue, issue, "created")
            (issue.getProperty("summary") as String?)?.let {
                record(r, EventCategories.summary, XdEventType.MODIFY_PROPERTY, issue, issue, "summary", newValue = it)
            }
            issue.getBlobString("description")?.takeIf { it.isNotEmpty() }?.let {
                record(r, EventCategories.description, XdEventType.MODIFY_PROPERTY, issue, issue, "description", newValue = it, blob = true)
            }
            return
        }
        for (name in (original.props.keys + issue.getPropertyNames()).distinct()) {
            val old = original.props[name]
            val new = issue.getProperty(name)
            if (old == new) continue
            val category = when {
                name == "summary" -> EventCategories.summary
                name == "resolved" -> EventCategories.issueResolved
                name == "deleted" -> EventCategories.issueDeleted
                name.startsWith(CUSTOM_FIELD_PREFIX) -> EventCategories.customField
                else -> null
            } ?: continue
            record(r, category, XdEventType.MODIFY_PROPERTY, issue, issue, memberOf(name), old, new, storageName = name)
        }
        for (name in (original.blobs.keys + issue.getBlobNames()).distinct()) {
            val old = original.blobs[name]
            val new = issue.getBlobString(name)
            if (old == new) continue
            val category = when {
                name == "description" -> EventCategories.description
                name.startsWith(CUSTOM_FIELD_PREFIX) -> EventCategories.customField
                else -> null
            } ?: continue
            record(r, category, XdEventType.MODIFY_PROPERTY, issue, issue, memberOf(name), old, new, blob = true, storageName = name)
        }
        for (name in (original.links.keys + issue.getLinkNames()).distinct()) {
            val old = original.links[name] ?: emptyList()
            val new = issue.getLinks(name).toList()
            val added = new.filter { it !in old }
            val removed = old.filter { it !in new }
            if (added.isEmpty() && removed.isEmpty()) continue
            when {
                name == "project" -> record(r, EventCategories.project, XdEventType.MODIFY_LINK, issue, issue, name, added = added, removed = removed)
                name == "permittedUser" || name == "permittedGroup" ->
                    record(r, EventCategories.issueVisibility, XdEventType.MODIFY_LINK, issue, issue, name, added = added, removed = removed)
                name == "voters" -> record(r, EventCategories.voters, XdEventType.MODIFY_LINK, issue, issue, name, added = added, removed = removed)
                name == "tags" -> {
                    val star = starService.starName
                    val (addedStars, addedTags) = added.partition { it.getProperty("name") == star }
                    val (removedStars, removedTags) = removed.partition { it.getProperty("name") == star }
                    if (addedTags.isNotEmpty() || removedTags.isNotEmpty()) {
                        record(r, EventCategories.tags, XdEventType.MODIFY_LINK, issue, issue, name, added = addedTags, removed = removedTags)
                    }
                    if (addedStars.isNotEmpty() || removedStars.isNotEmpty()) {
                        record(r, EventCategories.star, XdEventType.MODIFY_LINK, issue, issue, name, added = addedStars, removed = removedStars)
                    }
                }
                name == "attachments" -> {
                    added.forEach { record(r, EventCategories.attachments, XdEventType.ADD, issue, it, name) }
                    removed.forEach { record(r, EventCategories.attachments, XdEventType.REMOVE, issue, it, name) }
                }
                name == "links" -> {
                    // one event per role, naming the linked issues
                    val roles = (added + removed).mapNotNull { it.getProperty("role") as String? }.distinct()
                    roles.forEach { role ->
                        record(r, EventCategories.links, XdEventType.MODIFY_LINK, issue, issue, role,
                            added = added.filter { it.getProperty("role") == role }.mapNotNull { it.getLink("target") },
                            removed = removed.filter { it.getProperty("role") == role }.mapNotNull { it.getLink("target") })
                    }
                }
                name.startsWith(CUSTOM_FIELD_PREFIX) ->
                    record(r, EventCategories.customField, XdEventType.MODIFY_LINK, issue, issue, memberOf(name),
                        added = added, removed = removed, storageName = name)
            }
        }
    }

    private fun recordComment(r: Recording, change: EntityChange) {
        val comment = change.entity
        val issue = comment.getLink("issue") ?: return
        val original = change.original
        if (original == null) {
            record(r, EventCategories.commentText, XdEventType.ADD, issue, comment, "text", newValue = comment.getBlobString("text") ?: "")
            return
        }
        val old = original.blobs["text"]
        val new = comment.getBlobString("text")
        if (old != new) {
            record(r, EventCategories.commentText, XdEventType.MODIFY_PROPERTY, issue, comment, "text", old, new, blob = true)
        }
    }

    /** Custom fields are stored under a prefixed name; their events name the prototype's id. */
    private fun memberOf(name: String): String = name.removePrefix(CUSTOM_FIELD_PREFIX)

    private fun record(r: Recording, category: EventCategory, type: XdEventType, container: Entity, target: Entity, member: String,
                       oldValue: Comparable<*>? = null, newValue: Comparable<*>? = null,
                       added: List<Entity> = emptyList(), removed: List<Entity> = emptyList(),
                       blob: Boolean = false, storageName: String? = null) {
        val event = XdRealEvent.new {
            timestamp = r.timestamp
            author = r.author
            this.type = type
            this.container = container.toXd()
            memberName = member
            this.category = category.name
            this.target = target
        }
        val stored = event.entity
        val batch = r.batches.getOrPut(container) { event.entityId.localId }
        stored.setProperty(EventValues.BATCH, batch)
        oldValue?.let { stored.setProperty(EventValues.OLD_VALUE, it) }
        newValue?.let { stored.setProperty(EventValues.NEW_VALUE, it) }
        added.forEach { stored.addLink(EventValues.ADDED, it) }
        removed.forEach { stored.addLink(EventValues.REMOVED, it) }
        if (blob) stored.setProperty(EventValues.BLOB, true)
        if (storageName != null && storageName != member) stored.setProperty(EventValues.STORAGE_NAME, storageName)
    }

    override fun afterCommit(store: TransientEntityStore, changes: List<EntityChange>) {
        val events = changes.filter { it.isNew && it.entity.type == XdRealEvent.entityType }.map { it.entity.toXd<XdRealEvent>() }
        if (events.isEmpty()) return
        val context = ServiceLocator.applicationContext ?: return
        val merges = events.groupBy { (it.container?.entity ?: it.target) to it.entity.getProperty(EventValues.BATCH) }.values
            .map { batch -> EventMergeImpl(batch.map { SingleEvent(it) }) }
        val consumers = try {
            context.getBeansOfType(EventMergeConsumer::class.java).values
        } catch (e: RuntimeException) {
            logger.warn(e) { "Event merge consumers are not available" }
            return
        }
        for (merge in merges) {
            for (consumer in consumers) {
                try {
                    store.transactional { _ ->
                        if (consumer.isEnabled(merge.issue)) {
                            consumer.onMergeStart(merge.firstEvent.entity!!)
                            consumer.onMerge(merge)
                        }
                    }
                } catch (e: RuntimeException) {
                    logger.error(e) { "$consumer failed on $merge" }
                }
            }
        }
    }
}
