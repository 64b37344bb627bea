package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("eventMergeAnalyzer")
class EventMergeAnalyzer {
    @Autowired
    private lateinit var digestJobFactory: AnalyzerJobFactory

    /**
     * Silent merges get no job. Any other merge gets one digest job.
     */
    fun analyze(mergeAdapter: EventMergeAdapter): Job? =
            when {
                mergeAdapter.silent -> null
                else -> digestJobFactory.createIssueJob(mergeAdapter)
            }
}
