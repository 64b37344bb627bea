// Stand-in for the host application: the sides of an issue link type.
package jetbrains.charisma.links.persistent

enum class LinkDirection { OUTWARD, INWARD, BOTH }
