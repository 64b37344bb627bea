/*
 * Captures an issue's state for notification rendering. At construction it reads plain properties,
 * description text, single links, multi-valued link lists and custom field adapters into maps, and
 * records the issue's update time. Later reads through get and the adapter properties come from
 * those maps, not the live issue, and most collection getters filter entries by READ access for
 * the current user at call time. Linked issues are the exception: they are read on first use.
 * executeForRolledBack compares the stored time with the current one and, when they differ, runs
 * an action against a reverted issue inside a transient-store transaction.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.customfields.persistence.getSortedFields
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.NotificationFieldAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.rollback.revertToStateAfterTime
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.security.SecurityCompatible
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/**
 * The maps are filled by property initializers in declaration order while the object is
 * constructed, so building one reads every mapped property, link and custom field of the issue.
 */
class IssueEntitySnapshotAdapter(private val issue: XdIssue) : NotificationIssueAdapter, SecurityCompatible {

    /**
     * Update time at snapshot. executeForRolledBack compares it with the live value to decide
     * whether a rollback is needed.
     */
    val updated = issue.updated

    companion object {

        /**
         * Keys are used both to fill the maps and to read values back. get() also accepts them
         * from callers.
         */
        private const val ID_NAME = "id"
        private const val RESOLVED_PROPERTY_NAME = "resolved"
        private const val CREATED_PROPERTY_NAME = "created"

        private const val PROJECT_LINK_NAME = "project"
        private const val REPORTER_LINK_NAME = "reporter"
        private const val ATTACHMENTS_LINK_NAME = "attachments"
        private const val COMMENTS_LINK_NAME = "comments"
        private const val TAGS_LINK_NAME = "tags"
        private const val PERMITTED_USER_LINK_NAME = "permittedUser"
        private const val PERMITTED_GROUP_LINK_NAME = "permittedGroup"

        private val PROPERTY_MAPPING: Array<Pair<String, KMutableProperty1<XdIssue, *>>> = arrayOf(
                "summary" to XdIssue::summary,
                "votes" to XdIssue::votes,
                "numberInProject" to XdIssue::numberInProject
        )

        private val BLOB_MAPPINGS: Array<Pair<String, KMutableProperty1<XdIssue, String>>> = arrayOf(
                "description" to XdIssue::description
        )

        private val SINGLE_LINK_MAPPINGS: Array<Pair<String, KMutableProperty1<XdIssue, out XdEntity>>> = arrayOf(
                PROJECT_LINK_NAME to XdIssue::project,
                REPORTER_LINK_NAME to XdIssue::reporter
        )

        /**
         * Each query is copied into a List of raw entities at construction, so entities added to
         * the live issue later are not seen.
         */
        private val MULTI_VALUE_MAPPINGS: Array<Pair<String, KProperty1<XdIssue, XdMutableQuery<*>>>> = arrayOf(
                ATTACHMENTS_LINK_NAME to XdIssue::attachments,
                COMMENTS_LINK_NAME to XdIssue::comments,
                TAGS_LINK_NAME to XdIssue::tags,
                PERMITTED_USER_LINK_NAME to XdIssue::permittedUsers,
                PERMITTED_GROUP_LINK_NAME to XdIssue::permittedGroups
        )
    }

    private val properties: Map<String, Any?> = hashMapOf<String, Any?>(
            ID_NAME to issue.idReadable,
            RESOLVED_PROPERTY_NAME to issue.resolved,
            CREATED_PROPERTY_NAME to issue.created
    ).apply {
        // Mapped keys do not overlap the three fixed entries, so nothing is overwritten.
        PROPERTY_MAPPING.forEach { put(it.first, it.second.get(issue)) }
        BLOB_MAPPINGS.forEach { put(it.first, it.second.get(issue)) }
    }

    private val simpleLinks = SINGLE_LINK_MAPPINGS
            .map { it.first to it.second.get(issue) }
            .toMap()

    private val multiLinks = MULTI_VALUE_MAPPINGS
            .map { it.first to it.second.get(issue).entityIterable.toList() }
            .toMap()

    // Linked issues grouped by link role, computed on first use
    private val groupedLinks: Map<String, List<XdIssue>> by lazy(LazyThreadSafetyMode.NONE) {
        // Groups link targets by role. An issue with two "relates" links to A and B gives
        // {"relates": [A, B]}. Because this is lazy, it reflects the links at first access, not at
        // construction, and the lazy value is not synchronized.
        issue.links.toList().groupBy({ it.role }, { it.target })
    }

    /**
     * Keyed by field prototype name. associate keeps the iteration order of getSortedFields, so
     * fields returns them in that order.
     */
    private val internalFields = getSortedFields(issue.project).asSequence()
            .associate { it.prototype.name to FieldAdapter(it, it.prototype.getValue(issue), it.getColor(issue)) }

    // Properties

    override fun get(key: String): Any? {
        // A custom field is checked first, so a field named like a property shadows it. A null at
        // any stage falls through, so a field whose value is null yields the property or link of
        // the same name, if any.
        return internalFields[key]?.value ?: properties[key] ?: simpleLinks[key] ?: multiLinks[key]
    }

    override val isStarred: Boolean get() =
            multiLinks[TAGS_LINK_NAME]?.let {
                // Starred means the snapshot's tag list contains a tag owned by the logged-in user
                // whose name is the star service's name.
                it.asQuery(XdIssueTag).query((XdIssueTag::user eq xdLoggedInUser) and (XdIssueTag::name eq starService.starName)).isNotEmpty
            } ?: false

    // NotificationEntityAdapter

    override val id: String get() = properties[ID_NAME] as String
    /**
     * Any non-null resolved value counts as resolved.
     */
    override val isResolved: Boolean get() = properties[RESOLVED_PROPERTY_NAME] != null

    /**
     * Counts exactly the attachments that the attachments getter filters out.
     */
    override val invisibleAttachmentCount: Int
        get() = multiLinks.getValue(ATTACHMENTS_LINK_NAME).asSequence()
                .count { !it.toXd<XdIssueAttachment>().isAccessible(Operation.READ) }

    override val attachments: Iterable<Entity> get() = multiLinks.getValue(ATTACHMENTS_LINK_NAME).asSequence().filter { isAttachmentVisible(it) }.asIterable()

    override val comments: Iterable<Entity> get() = multiLinks.getValue(COMMENTS_LINK_NAME).asSequence().filter { isCommentVisible(it) }.asIterable()

    override val tags: Iterable<Entity> get() = multiLinks.getValue(TAGS_LINK_NAME).asSequence().filter { isTagVisible(it) }.asIterable()

    /**
     * A role is kept only if at least one target is readable. A role whose targets are all hidden
     * is dropped.
     */
    override val linkRoles: List<String> get() = groupedLinks.keys.filter { groupedLinks.getValue(it).any { linked -> linked.isAccessible(Operation.READ) } }.toList()

    /**
     * An unknown role yields an empty entity iterable rather than null.
     */
    override fun getLinkedIssues(linkRole: String): Iterable<Entity> = groupedLinks[linkRole]?.asSequence()
            ?.filter { it.isAccessible(Operation.READ) }?.map { it.entity }?.asIterable() ?: emptyQuery(XdIssue).entityIterable

    /**
     * Drops fields the current user cannot read while keeping the sorted order.
     */
    override val fields: List<NotificationFieldAdapter> get() = internalFields.values.filter { it.isReadAccessible() }

    override val adaptedIssue: Entity get() = issue.entity

    /**
     * Returns null for a field name that is not in the project's fields.
     */
    fun getFieldValue(fieldName: String): Any? = internalFields[fieldName]?.rawValue

    private fun isAttachmentVisible(attachment: Entity): Boolean = attachment.toXd<XdIssueAttachment>().isAccessible(Operation.READ)

    private fun isCommentVisible(comment: Entity): Boolean = comment.toXd<XdIssueComment>().isAccessible(Operation.READ)

    private fun isTagVisible(tag: Entity): Boolean = tag.toXd<XdIssueTag>().isAccessible(Operation.READ)

    // Adapt raw data

    val project: XdProject get() = simpleLinks[PROJECT_LINK_NAME] as XdProject
    /**
     * The cast allows a missing reporter.
     */
    override val permittedOwner: XdUser? get() = simpleLinks[REPORTER_LINK_NAME] as XdUser?
    override val permittedGroup: XdQuery<XdUserGroup> get() = multiLinks[PERMITTED_GROUP_LINK_NAME]?.asQuery(XdUserGroup) ?: emptyQuery(XdUserGroup)
    override val permittedUser: XdQuery<XdUser> get() = multiLinks[PERMITTED_USER_LINK_NAME]?.asQuery(XdUser) ?: emptyQuery(XdUser)

    // Runs the action on the issue as it was at snapshot time, rolling back later changes if there are any
    internal fun <T> executeForRolledBack(action: (XdIssue) -> T): T? {
        // Equal times mean the issue is unchanged since the snapshot, so the action runs directly
        // on it without a transaction.
        return if (issue.updated == updated)
            action(issue)
        else {
            return DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                try {
                    // If revertToStateAfterTime returns null, the action is skipped and the result
                    // is null.
                    revertToStateAfterTime(issue, updated)?.run(action)
                } finally {
                    // Placed in finally so it runs whether or not the rollback or the action
                    // throws.
                    revert()
                }
            }
        }
    }
}
