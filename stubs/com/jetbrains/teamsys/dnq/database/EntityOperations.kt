// Stand-in for the host application: entity comparison helpers.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity

object EntityOperations {
    /** Two entities (or typed entities) are equal when they have the same id; null equals only null. */
    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean {
        val ea = if (a is XdEntity) a.entity else a
        val eb = if (b is XdEntity) b.entity else b
        if (ea == null || eb == null) return ea == null && eb == null
        if (ea is Entity && eb is Entity) return ea.id == eb.id
        return ea == eb
    }
}
