/*
 * Adapts one issue for notification templates. Keyed lookups go through an entity wrapper from the
 * value resolver factory. The typed properties expose the issue's fields, tags, attachments,
 * comments and linked issues, each filtered to what the current user may read. Fields, the wrapper
 * and the link groups are built once per adapter, on first use, and their lazy values are not
 * synchronised. Tags, attachments, comments and links are filtered lazily, each time they are
 * iterated.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.charisma.customfields.persistence.getSortedFields
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.NotificationFieldAdapter
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.filterExplicit
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.and
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty

class IssueEntityAdapter(protected val issue: XdIssue) : NotificationIssueAdapter {

  /**
   * Keyed by prototype name, in the project's sorted field order, since toMap keeps insertion
   * order. Values and colours are read once, so later changes to the issue are not seen through
   * this adapter. Read access is checked separately, on every call to fields.
   */
  protected val internalFields: Map<String, FieldAdapter> by lazy(LazyThreadSafetyMode.NONE) {
    getSortedFields(issue.project).asSequence()
      .map { it.prototype.name to FieldAdapter(it, it.prototype.getValue(issue), it.getColor(issue)) }
      .toMap()
  }

    private val wrapper: EntityWrapper by lazy(LazyThreadSafetyMode.NONE) {
        valueResolverFactory.valueResolver.wrapEntity(issue.entity)
    }

    /**
     * One query of linked issues per distinguishable directed link role of the issue.
     */
    private val groupedLinks: Map<String, XdQuery<XdIssue>> by lazy(LazyThreadSafetyMode.NONE) {
        IssueLinkPrototypeUtil.getDistinguishableDirectedLinks(issue.entity).map {
            it to IssueLinkPrototypeUtil.getLinkedIssuesByRole(issue.entity, it).asQuery(XdIssue)
        }.toMap()
    }

    override fun get(key: String): Any? = wrapper.get(key)

    override val adaptedIssue: Entity get() = issue.entity

    override val id: String get() = issue.idReadable

    override val isResolved: Boolean get() = issue.isResolved

    /**
     * True only when a tag owned by the logged-in user carries the star service's tag name.
     */
    override val isStarred: Boolean get() =
            issue.tags.filter {
                (it.owner eq xdLoggedInUser) and (it.name eq starService.starName)
            }.isNotEmpty()

    /**
     * Counts only the attachments the current user cannot read, so templates can mention them
     * without showing them.
     */
    override val invisibleAttachmentCount: Int get() =
            issue.attachments.asSequence().filter {
                !it.isAccessible(Operation.READ)
            }.count()

    override val fields: List<NotificationFieldAdapter> get() =
            internalFields.values.filter {
                it.isReadAccessible()
            }

    /**
     * Visibility to the logged-in user is checked anew each time the returned Iterable is
     * iterated.
     */
    override val tags: Iterable<Entity> get() =
            issue.tags.filterExplicit().asIterable().filterLazy {
                it.isVisible(xdLoggedInUser)
            }.mapLazy {
                it.entity
            }

    override val attachments: Iterable<Entity> get() =
            issue.attachments.asIterable().filterLazy {
                it.isAccessible(Operation.READ)
            }.mapLazy {
                it.entity
            }

    override val comments: Iterable<Entity> get() =
            issue.comments.asIterable().filterLazy {
                it.isAccessible(Operation.READ)
            }.mapLazy {
                it.entity
            }

    override val linkRoles: List<String> get() = groupedLinks.keys.toList()

    /**
     * Leaves out drafts (issues with a draft owner) and issues the user cannot read. A role with
     * no group gives an empty entity iterable, never null.
     */
    override fun getLinkedIssues(linkRole: String): Iterable<Entity> =
            groupedLinks[linkRole]?.asIterable()?.filterLazy {
                        it.draftOwner == null && it.isAccessible(Operation.READ)
            }?.mapLazy {
                it.entity
            } ?: emptyQuery(XdIssue).entityIterable
}

/**
 * Looked up by name on every access.
 */
internal val valueResolverFactory: ValueResolverFactory
    get() = ServiceLocator.getBean("valueResolverFactory") as ValueResolverFactory

/**
 * Nothing is filtered until iteration, and each new iteration walks the source again.
 */
private fun <T> Iterable<T>.filterLazy(predicate: (T) -> Boolean): Iterable<T> = asSequence().filter(predicate).asIterable()

private fun <T, R> Iterable<T>.mapLazy(transform: (T) -> R): Iterable<R> = asSequence().map(transform).asIterable()
