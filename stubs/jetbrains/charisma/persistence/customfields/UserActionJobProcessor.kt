// Stand-in for the host application: the job processor running work users asked for, outside their request.
package jetbrains.charisma.persistence.customfields

import jetbrains.exodus.core.execution.JobProcessor

val userActionJobProcessor: JobProcessor = JobProcessor("userActionJobProcessor").also { it.start() }
