// Stand-in for the host application: the issue as templates see it.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity

/** The view of an issue given to notification templates. */
interface NotificationIssueAdapter {
    /** The readable id of the issue. */
    val id: String
    val isResolved: Boolean
    val isStarred: Boolean
    val invisibleAttachmentCount: Int
    val attachments: Iterable<Entity>
    val comments: Iterable<Entity>
    val tags: Iterable<Entity>
    val linkRoles: List<String>
    val fields: List<NotificationFieldAdapter>
    val adaptedIssue: Entity

    /** A custom field value, property or link of the issue by name. */
    operator fun get(key: String): Any?

    fun getLinkedIssues(linkRole: String): Iterable<Entity>
}

/** A custom field of an issue as templates see it. */
interface NotificationFieldAdapter {
    val name: String
    val value: String
    val backgroundColor: String?
    val foregroundColor: String?
    val isMultiValue: Boolean
    val type: String
}
