// Stand-in for the host application: link helpers on raw entities.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object DirectedAssociationSemantics {
    /** Removes every target of the to-many link [linkName] of [source]. */
    @JvmStatic
    fun clearToMany(source: Entity?, linkName: String) {
        source?.deleteLinks(linkName)
    }

}
