// Stand-in for the host application: the star (a per-user tag marking favourite issues).
package jetbrains.charisma.persistent.issueFolders

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.asSequence

class StarService {
    /** The name of every user's star tag. */
    val starName: String = "Star"

    /** The user's star tag, or null when the user has none yet. */
    fun findStar(user: XdUser): XdIssueTag? = XdIssueTag.all().asSequence().firstOrNull { it.name == starName && it.owner == user }
}

val starService: StarService = StarService()
