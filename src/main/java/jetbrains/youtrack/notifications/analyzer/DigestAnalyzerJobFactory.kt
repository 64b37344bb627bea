/*
 * Spring service named digestJobFactory that wraps each event merge adapter in a new
 * DigestAnalyzerJob.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import org.springframework.stereotype.Service

@Service("digestJobFactory")
class DigestAnalyzerJobFactory : AnalyzerJobFactory {
    override fun createIssueJob(mergeAdapter: EventMergeAdapter): Job {
        return DigestAnalyzerJob(mergeAdapter)
    }
}
