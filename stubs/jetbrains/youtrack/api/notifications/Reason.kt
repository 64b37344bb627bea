// Stand-in for the host application: why a user is notified.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity

/** One reason to notify a user: a saved search, a tag, a mention, a duplicate cluster. */
interface Reason {
    /** The kind of reason, e.g. "search", "tag". */
    val type: String

    /** The name shown to the user (e.g. the saved search's name). */
    val name: String

    /** The readable id of the issue the reason is about. */
    val issueId: String

    /** The entity behind the reason (watch folder, mentioning issue or comment, cluster root). */
    val underlyingEntity: Entity

    /** The rule types the reason stands for, as a bit mask. */
    val mask: Int
}

/** All the reasons to notify one user about one change, by kind. */
interface NotificationReason {
    val savedSearchReasons: Set<Reason>
    val tagReasons: Set<Reason>
    val mentionReasons: Set<Reason>
    val clusterReason: Reason?

    /** All reasons in one list. */
    val subreasons: List<Reason>
}
