// Stand-in for the host application: the default filter of what a caller may see in an entity list.
package jetbrains.gap.resource

/** Keeps the entities the caller may read ([Secured.canAccess]; others are always kept). */
val defaultSecurityFilter: (Any) -> Boolean = { it !is Secured || it.canAccess() }
