/*
 * Takes a snapshot of an issue for notifications: the constructor reads the issue's scalar
 * properties, its project and reporter links, and its multi-value links once into maps. It also
 * forces the adapted fields and the lazy grouping of linked issues. Lookups by name check the
 * adapted fields first, then properties, single links and multi links. Collection accessors work
 * on the stored entity lists but filter by the current user's READ access on every call, so
 * visibility is decided when read, not when captured.
 */
package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationFieldAdapter
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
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
import kotlinx.dnq.toXd
import kotlinx.dnq.util.dbName
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

class IssueSnapshotAdapter(issue: XdIssue) : AbstractIssueAdapter(issue), SecurityCompatible {

    /**
     * Keyed by "id", "resolved", "created" and the names in PROPERTY_MAPPING and BLOB_MAPPINGS.
     */
    private val properties: Map<String, Any?>

    private val simpleLinks: Map<String, XdEntity?>

    /**
     * Holds materialized entity lists for every MULTI_VALUE_MAPPINGS name, which is why the
     * attachment, comment and tag accessors can use !! on these keys.
     */
    private val multiLinks: Map<String, List<Entity>>

    // linked issues grouped by directed link role
    private val groupedLinks: Map<String, List<Entity>> by lazy(LazyThreadSafetyMode.NONE) {
        // A role whose linked-issue lookup returns null still gets a key, mapped to an empty list.
        IssueLinkPrototypeUtil.getDistinguishableDirectedLinks(issue.entity).map {
            it to (IssueLinkPrototypeUtil.getLinkedIssuesByRole(issue.entity, it)?.toList() ?: emptyList())
        }.toMap()
    }

    init {
        // initialize adapted fields and link sets
        internalFields.also { groupedLinks }

        properties = hashMapOf<String, Any?>("id" to issue.idReadable,
            RESOLVED_PROPERTY_NAME to issue.resolved,
            CREATED_PROPERTY_NAME to issue.created).apply {
            PROPERTY_MAPPING.forEach { put(it.first, it.second.get(issue)) }
            BLOB_MAPPINGS.forEach { put(it.first, it.second.get(issue)) }
        }

        simpleLinks = SINGLE_LINK_MAPPINGS.asSequence().map { it.first to it.second.get(issue) }.toMap()
        multiLinks = MULTI_VALUE_MAPPINGS.asSequence().map { it.first to it.second.get(issue).entityIterable.toList() }.toMap()
    }

    /**
     * Because the chain uses ?:, a null value falls through to the next map; for example
     * "resolved" on an unresolved issue is looked up in simpleLinks and multiLinks too and ends as
     * null.
     */
    override fun get(key: String): Any? = internalFields[key]?.value ?: properties[key] ?: simpleLinks[key] ?: multiLinks[key]

    /**
     * True only if the snapshot tags include one owned by the logged-in user whose name equals the
     * star tag name; no tags key gives false.
     */
    override val isStarred: Boolean
        get() = multiLinks[TAGS_LINK_NAME]?.asQuery(XdIssueTag)?.query(
            XdIssueTag::owner eq xdLoggedInUser and ((XdIssueTag::name).dbName eq starService.starName)
        )?.isNotEmpty() ?: false

    val isEmpty: Boolean
        get() = false

    override fun getId() = properties[ID_NAME] as String

    /**
     * The stored resolved value is null until the issue is resolved.
     */
    override fun isResolved() = properties[RESOLVED_PROPERTY_NAME] != null

    /**
     * Counts the unreadable ones; with 3 attachments of which 1 is readable, this returns 2.
     */
    override fun getInvisibleAttachmentCount() = multiLinks[ATTACHMENTS_LINK_NAME]!!.count { !it.toXd<XdIssueAttachment>().isAccessible(Operation.READ) }

    override fun getAttachments() = multiLinks[ATTACHMENTS_LINK_NAME]!!.asSequence().filter { it.toXd<XdIssueAttachment>().isAccessible(Operation.READ) }.asIterable()

    override fun getComments() = multiLinks[COMMENTS_LINK_NAME]!!.asSequence().filter { it.toXd<XdIssueComment>().isAccessible(Operation.READ) }.asIterable()

    override fun getTags() = multiLinks[TAGS_LINK_NAME]!!.asSequence().filter { it.toXd<XdIssueTag>().isAccessible(Operation.READ) }.asIterable()

    override fun getLinkRoles(): List<String> {
        return groupedLinks.keys.asSequence().toList()
    }

    override fun getLinkedIssues(linkRole: String): Iterable<Entity> {
        // Skips issues that still have a draft owner or that the current user cannot read; an
        // unknown role yields an empty iterable.
        return groupedLinks[linkRole]?.asQuery(XdIssue)?.asSequence()?.filter { it.draftOwner == null && it.isAccessible(Operation.READ) }?.map { it.entity }?.asIterable() ?: XdIssue.emptyQuery().entityIterable
    }

    /**
     * Rebuilt on each access, so field visibility follows the current user.
     */
    override val fields: List<NotificationFieldAdapter>
        get() {
            // filter read accessible values only
            return internalFields.values.asSequence().filter { it.isReadAccessible }.toList()
        }

    override fun getAdaptedIssue(): Entity {
        return issue.entity
    }

    @Deprecated("")
    fun getFieldValue(fieldName: String): Any? {
        return internalFields[fieldName]?.rawValue
    }

    fun getProject(): XdProject {
        // The unsafe cast throws if the project link was null when the snapshot was taken.
        return simpleLinks[PROJECT_LINK_NAME] as XdProject
    }

    override fun getPermittedOwner(): XdUser? {
        // The safe cast yields null when the issue has no reporter.
        return simpleLinks[REPORTER_LINK_NAME] as? XdUser
    }

    override fun getPermittedGroup(): XdQuery<XdUserGroup> {
        // Falls back to an empty query when the key is absent, so callers never get null.
        return multiLinks[PERMITTED_GROUP_LINK_NAME]?.asQuery(XdUserGroup)
                ?: XdUserGroup.emptyQuery()
    }

    override fun getPermittedUser(): XdQuery<XdUser> {
        return multiLinks[PERMITTED_USER_LINK_NAME]?.asQuery(XdUser)
                ?: XdUser.emptyQuery()
    }

    companion object {
        private const val ID_NAME = "id"
        private val RESOLVED_PROPERTY_NAME = "resolved"
        private val CREATED_PROPERTY_NAME = "created"

        private val PROJECT_LINK_NAME = "project"
        private val REPORTER_LINK_NAME = "reporter"
        private val ATTACHMENTS_LINK_NAME = "attachments"
        private val COMMENTS_LINK_NAME = "comments"
        private val TAGS_LINK_NAME = "tags"
        private val PERMITTED_USER_LINK_NAME = "permittedUser"
        private val PERMITTED_GROUP_LINK_NAME = "permittedGroup"

        /**
         * Each pair maps a snapshot key to the issue property read once in init; the key is what
         * get() and the maps use.
         */
        private val PROPERTY_MAPPING = arrayOf(Pair<String, KProperty1<XdIssue, *>>("summary", XdIssue::summary),
            Pair("votes", XdIssue::votes),
            Pair("numberInProject", XdIssue::numberInProject))

        private val BLOB_MAPPINGS = arrayOf(Pair<String, KMutableProperty1<XdIssue, String?>>("description", XdIssue::description))

        private val SINGLE_LINK_MAPPINGS = arrayOf(
                Pair<String, KMutableProperty1<XdIssue, out XdEntity?>>(PROJECT_LINK_NAME, XdIssue::project),
                Pair(REPORTER_LINK_NAME, XdIssue::reporter)
        )

        /**
         * Each query is turned into an entity list at construction, so later changes to these
         * links are not seen.
         */
        private val MULTI_VALUE_MAPPINGS = arrayOf(
                Pair<String, KProperty1<XdIssue, XdMutableQuery<out XdEntity>>>(ATTACHMENTS_LINK_NAME, XdIssue::attachments),
                Pair(COMMENTS_LINK_NAME, XdIssue::comments),
                Pair(TAGS_LINK_NAME, XdIssue::tags),
                Pair(PERMITTED_USER_LINK_NAME, XdIssue::permittedUser),
                Pair(PERMITTED_GROUP_LINK_NAME, XdIssue::permittedGroup)
        )
    }
}
