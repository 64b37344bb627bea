// Stand-in for the host application: who may see an entity, and lookups by id.
package jetbrains.youtrack.persistent

import jetbrains.charisma.main.principalManager
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PermissionGrants
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

/**
 * Whether [user] (by default the current principal; with none, the server itself, which may do anything)
 * may do [operation] on this entity: the user must hold the operation's permission in the entity's project
 * and be among those the entity is visible to. A tag or saved search is for its owner and those it is
 * shared with; an entity outside any project needs only the visibility.
 */
fun XdEntity.isAccessible(operation: Operation, user: XdUser? = currentPrincipal()): Boolean = accessible(operation, user)

internal fun XdEntity.accessible(operation: Operation, user: XdUser?): Boolean {
    if (user == null) return true
    return when (this) {
        is XdIssue -> PermissionGrants.has(user.entity, operation.permission, project.entity) && isVisibleTo(user) &&
            (!isDraft || draftOwner == user)
        is XdBaseIssueComment -> issue.accessible(operation, user) && isVisibleTo(user)
        is XdIssueAttachment -> (issue?.accessible(operation, user) ?: true) && isVisibleTo(user)
        is XdWatchFolder -> isVisible(user)
        else -> {
            val project = entity.getLink("project")
            (project == null || PermissionGrants.has(user.entity, operation.permission, project)) &&
                (this !is XdVisibilityEntity || isVisibleTo(user))
        }
    }
}

internal fun currentPrincipal(): XdUser? = principalManager.principal?.toXd()

/** The entity with the id "typeId-localId" if it exists and is of this type, else null. */
fun <T : XdEntity> XdEntityType<T>.tryFindById(id: String): T? = try {
    val entity = store.getEntity(PersistentEntityId.parse(id))
    if (entity.type in kotlinx.dnq.XdModel.subtypesOf(entityType)) wrap(entity) else null
} catch (e: EntityRemovedInDatabaseException) {
    null
} catch (e: IllegalArgumentException) {
    null
}
