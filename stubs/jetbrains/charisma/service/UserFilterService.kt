// Stand-in for the host application: finding users by what is typed.
package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence

class UserFilterService {
    /** The user with the longest login that [text] starts with (ignoring case), or null. */
    fun searchGreedyByLogin(text: String): Entity? =
        XdUser.all().asSequence()
            .filter { !it.isRemoved && it.login.isNotEmpty() && text.startsWith(it.login, ignoreCase = true) }
            .maxByOrNull { it.login.length }
            ?.entity
}

val userFilterService: UserFilterService = UserFilterService()
