// Stand-in for the host application: its base class of background jobs.
package jetbrains.charisma.persistent

import jetbrains.exodus.core.execution.Job

/**
 * Jobs of one class with equal ids are equal, so a processor keeps only one of them waiting.
 */
abstract class CharismaJob(private val id: Any) : Job() {
    override fun equals(other: Any?): Boolean =
        other === this || (other is CharismaJob && other.javaClass == javaClass && other.id == id)

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "${javaClass.simpleName}[$id]"
}
