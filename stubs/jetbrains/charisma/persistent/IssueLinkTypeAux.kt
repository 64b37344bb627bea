// Stand-in for the host application: the predefined issue link types.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence

/** The predefined link types, found by name among the stored link types. */
class IssueLinkTypeAux {
    /** The "Duplicate" link type; fails when it is not stored. */
    val duplicate: Entity
        get() = (XdIssueLinkPrototype.all().asSequence().firstOrNull { it.name == DUPLICATE_NAME }
            ?: throw IllegalStateException("No \"$DUPLICATE_NAME\" link type")).entity

    companion object {
        const val DUPLICATE_NAME = "Duplicate"
    }
}

private val issueLinkTypeAux = IssueLinkTypeAux()

fun getIssueLinkTypeAux(): IssueLinkTypeAux = issueLinkTypeAux
