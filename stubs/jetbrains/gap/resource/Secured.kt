// Stand-in for the host application: access checks of a REST entity.
package jetbrains.gap.resource

import kotlin.reflect.KProperty1

/** A REST entity that decides who may read it and who may change it (or one of its properties). */
interface Secured {
    fun canAccess(): Boolean = true

    fun canUpdate(): Boolean = canAccess()

    fun canUpdateProperty(property: KProperty1<*, *>): Boolean = canUpdate()
}
