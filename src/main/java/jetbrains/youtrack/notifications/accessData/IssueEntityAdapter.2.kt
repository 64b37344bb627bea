package jetbrains.youtrack.notifications.accessData

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationFieldAdapter
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.filterExplicit
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty

class IssueEntityAdapter(issue: XdIssue) : AbstractIssueAdapter(issue) {

    /**
     * No locking: the first call must not race with another thread.
     */
    private val wrapper: EntityWrapper by lazy(LazyThreadSafetyMode.NONE) {
        valueResolverFactory.valueResolver.wrapEntity(issue.entity)
    }

    /**
     * Built once on first use, so link changes made to this issue afterwards are not seen by this
     * adapter.
     */
    private val groupedLinks: Map<String, XdQuery<XdIssue>> by lazy(LazyThreadSafetyMode.NONE) {
        IssueLinkPrototypeUtil.getDistinguishableDirectedLinks(issue.entity).map {
            it to IssueLinkPrototypeUtil.getLinkedIssuesByRole(issue.entity, it).asQuery(XdIssue)
        }.toMap()
    }

    override fun get(key: String): Any = wrapper.get(key)

    override fun getAdaptedIssue(): Entity = issue.entity

    override fun getId() = issue.idReadable

    override fun isResolved() = issue.isResolved

    /**
     * Only a tag owned by the logged-in user and carrying the star name counts as a star.
     */
    override fun isStarred() =
            issue.tags.filter {
                eq(it.owner, xdLoggedInUser) and eq(it.name, starService.starName)
            }.isNotEmpty()

    /**
     * Counts exactly the attachments that getAttachments leaves out, since both apply the same
     * READ check.
     */
    override fun getInvisibleAttachmentCount() =
            issue.attachments.asSequence().filter {
                !it.isAccessible(Operation.READ)
            }.count()

    override fun getFields(): List<NotificationFieldAdapter> =
            internalFields.values.filter {
                it.isReadAccessible
            }

    override fun getTags(): Iterable<Entity> =
            issue.tags.filterExplicit().asIterable().filterLazy {
                it.isVisible()
            }.mapLazy {
                it.entity
            }

    override fun getAttachments(): Iterable<Entity> =
            issue.attachments.asIterable().filterLazy {
                it.isAccessible(Operation.READ)
            }.mapLazy {
                it.entity
            }

    fun getComments(): Iterable<Entity> =
            issue.comments.asIterable().filterLazy {
                it.isAccessible(Operation.READ)
            }.mapLazy {
                it.entity
            }

    override fun getLinkRoles() = groupedLinks.keys.toList()

    /**
     * An unknown role gives an empty iterable, never null; draft issues and issues the reader
     * cannot read are left out.
     */
    override fun getLinkedIssues(linkRole: String): Iterable<Entity> =
            groupedLinks[linkRole]?.asIterable()?.filterLazy {
                        it.draftOwner == null && it.isAccessible(Operation.READ)
            }?.mapLazy {
                it.entity
            } ?: emptyQuery(XdIssue).entityIterable
}
