// Stand-in for the host application: what deleting an entity does to its links.
package kotlinx.dnq.link

enum class OnDeletePolicy {
    /** Forbid nothing, just drop the link (the default). */
    CLEAR,

    /** Delete the entity on the other side too. */
    CASCADE,

    /** Keep the deletion from happening while the link exists; treated as CLEAR here. */
    FAIL
}
