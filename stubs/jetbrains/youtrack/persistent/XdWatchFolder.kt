// Stand-in for the host application: watch folders (tags, saved searches) and the watch rules on them.
package jetbrains.youtrack.persistent

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdRequiredStringProp

/**
 * A tag or saved search a user can watch. Seen by its owner and by the members of the groups it is
 * shared with.
 */
abstract class XdWatchFolder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWatchFolder>("WatchFolder", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var owner by xdLink0_1(XdUser)
    val shareGroups by xdLink0_N(XdUserGroup)

    /** Whether [user] (by default the current one) may do [operation] on this; see the top-level isAccessible. */
    fun isAccessible(operation: Operation, user: XdUser? = currentPrincipal()): Boolean = accessible(operation, user)

    fun isVisible(user: XdUser? = currentPrincipal()): Boolean {
        val owner = this.owner
        return owner == null || owner == user || user != null && shareGroups.asSequence().any { user in it.users }
    }
}

/** The watch rules on this folder: who is notified of issues in it, and of what. */
val XdWatchFolder.watchRules: XdMutableQuery<XdWatchRule> by xdLink0_N(XdWatchRule)

class XdIssueTag(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>("IssueTag", LegacyStoreContainer)

    /** The user whose tag this is (the owner). */
    val user: XdUser? get() = owner

    private var colorIndex by xdNullableIntProp()

    var color: IndexedPallete?
        get() = colorIndex?.let { IndexedPallete.byIndex(it) }
        set(value) {
            colorIndex = value?.ordinal
        }
}

class XdSavedQuery(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdNaturalEntityType<XdSavedQuery>("SavedQuery", LegacyStoreContainer)

    var query by xdRequiredStringProp()
    var searchRequest by xdLink1(XdSearchRequest)

    /** Not shared with any group: only its owner sees it. */
    val isSingleUser: Boolean get() = shareGroups.isEmpty

    /** The rules whose owners can see this saved search. */
    fun filterSharedVisible(rules: Iterable<XdWatchRule>): Iterable<XdWatchRule> = rules.filter { isVisible(it.owner) }
}

/** A user's search request; saved searches point at the request they were saved from. */
class XdSearchRequest(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSearchRequest>("SearchRequest", LegacyStoreContainer)

    var owner by xdLink1(XdUser)
}

/** A user's subscription to a watch folder; [mask] holds the rule-type bits to notify on. */
class XdWatchRule(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWatchRule>("WatchRule", LegacyStoreContainer)

    var mask by xdIntProp()
    var owner by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    private var folder by xdLink1(XdWatchFolder, dbPropertyName = "watchFolder")

    /** Setting it also files the rule under the folder's [watchRules]. */
    var watchFolder: XdWatchFolder
        get() = folder
        set(value) {
            entity.getLink("watchFolder")?.let { XdWatchFolder.wrap(it).watchRules.remove(this) }
            folder = value
            value.watchRules.add(this)
        }
}
