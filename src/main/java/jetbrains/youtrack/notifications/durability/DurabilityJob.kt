/*
 * Base durability job whose timestamp defaults to startedAt unless overridden.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.charisma.persistent.CharismaJob

abstract class DurabilityJob(id: Long) : CharismaJob(id) {
  open val timestamp: Long
    get() = startedAt
}
