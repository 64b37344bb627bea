// Stand-in for the host application: the issues a tag or saved search stands for.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/** The search query that lists the issues of a folder. */
class OrderedIssuesProvider(private val query: String) {
    fun getQuery(): String = query
}

object IssueFolderUtil {
    /** For a tag: "tag: {name}"; for a saved search: its query; null for anything else. */
    @JvmStatic
    fun getOrderedIssuesProvider(folder: Entity): OrderedIssuesProvider? = when (val xd = folder.toXd<XdEntity>()) {
        is XdIssueTag -> OrderedIssuesProvider("tag: {${xd.name}}")
        is XdSavedQuery -> OrderedIssuesProvider(xd.query)
        else -> null
    }
}
