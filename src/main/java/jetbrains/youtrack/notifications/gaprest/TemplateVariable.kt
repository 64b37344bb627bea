/*
 * Models a template variable as a REST entity whose id is its name.
 */
package jetbrains.youtrack.notifications.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity

open class TemplateVariable(@get:JsonIgnore val name: String? = null, open val type: String? = null) : Entity() {
    /**
     * Throws if name is null.
     */
    fun getId(): String = name!!
}
