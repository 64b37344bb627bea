/*
 * Registers the sending variant of the durability processor as a Spring service named like its
 * key, creating SendingDurabilityJob instances and continuing the chain only after jobs of that
 * type.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.api.webr.LocalScoped

import org.springframework.stereotype.Service

@Service("sendingDurabilityJobProcessor")
@LocalScoped
open class SendingDurabilityJobProcessor : DurabilityJobProcessor("sendingDurabilityJobProcessor") {

    override val title: String
        get() = "[Sending durability processor]"

    override fun createDurabilityJob(id: Long): DurabilityJob = SendingDurabilityJob(id)

    /**
     * Subclasses of SendingDurabilityJob match too, since the check uses is.
     */
    override fun isApplicable(oldJob: Job): Boolean = oldJob is SendingDurabilityJob
}
