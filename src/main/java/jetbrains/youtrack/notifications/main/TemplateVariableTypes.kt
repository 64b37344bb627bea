/*
 * Maps a template variable name to the name of its type, given as plain text, and returns the
 * fixed "Undefined" marker for any name not in the table. The table is a read-only map built once,
 * when the object is first used, so lookups never change it.
 */
package jetbrains.youtrack.notifications.main

public object TemplateVariableTypes {
    private val VARIABLE_TYPES = mapOf(
        "application" to "ApplicationInfo",
        "url" to "String",
        "issue" to "Issue",
        "change" to "IssueChange",
        "changes" to "Collection<IssueChange>",
        "from" to "User",
        "to" to "User",
        "header" to "Header",
        "reason" to "Reason",
        "comment" to "Comment",
        "comment_updated" to "Boolean",
        "tag" to "IssueTag",
        "untag" to "Boolean",
        "unvote" to "Boolean",
        "votes" to "Integer",
        "exception" to "Throwable",
        "message" to "String",
        "project" to "Project",
        "init_notification" to "Boolean",
        "only_via_duplicate" to "Boolean",
        "event" to "Event",
        "newUser" to "User",
        "password" to "String",
        "inReplyToMessageText" to "String",
        "fromEmail" to "String",
        "ruleMaintainer" to "User",
        "commandList" to "CommandList",
        "minFetchingInterval" to "Integer",
        "vcsChange" to "VcsChange"
    )
    private val UNDEFINED_TYPE = "Undefined"

    public fun findTypeName(variableName: String): String {
        // The lookup is exact and case-sensitive. For example, "newUser" gives "User", while
        // "newuser" or an empty name gives "Undefined".
        return VARIABLE_TYPES[variableName] ?: UNDEFINED_TYPE
    }
}
