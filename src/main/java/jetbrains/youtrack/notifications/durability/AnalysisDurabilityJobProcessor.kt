/*
 * Registers the processor that creates and recognizes analysis durability jobs;
 * createDurabilityJob builds an AnalysisDurabilityJob for an id, and isApplicable accepts only
 * jobs of that class.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.exodus.core.execution.Job
import jetbrains.youtrack.api.webr.LocalScoped
import org.springframework.stereotype.Service

@Service("analysisDurabilityJobProcessor")
@LocalScoped
open class AnalysisDurabilityJobProcessor : DurabilityJobProcessor("AnalysisDurabilityJobProcessor") {
  override fun createDurabilityJob(id: Long): DurabilityJob = AnalysisDurabilityJob(id)
  override fun isApplicable(oldJob: Job) = oldJob is AnalysisDurabilityJob
  override val title = "[Analysis durability processor]"
}
