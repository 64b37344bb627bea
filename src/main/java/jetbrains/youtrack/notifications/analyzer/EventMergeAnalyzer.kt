package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.notifications.durability.AnalyzedEventsCache
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("eventMergeAnalyzer")
class EventMergeAnalyzer {
    @Autowired
    private lateinit var digestJobFactory: AnalyzerJobFactory

    @Autowired
    private lateinit var analyzedEventsCache: AnalyzedEventsCache

    /**
     * Silent merges get no job. Any other merge gets one digest job.
     */
    fun analyze(mergeAdapter: EventMergeAdapter): Job? =
            when {
                mergeAdapter.silent -> null
                else -> digestJobFactory.createIssueJob(mergeAdapter)
            }

    /**
     * Queues the digest job of a merge on the analyzer threads. A durable merge is noted in the
     * analyzed events cache until its job releases it. False when the merge is silent or was not
     * queued, so the caller may release it at once.
     */
    fun analyze(merge: EventMerge, durable: Boolean): Boolean {
        val job = analyze(EventMergeAdapter(merge)) ?: return false
        (job as? DigestAnalyzerJob)?.isDurable = durable
        if (durable) {
            analyzedEventsCache.add(merge)
        }
        val queued = notifyingAnalyzerJobProcessor.queue(job)
        if (!queued && durable) {
            analyzedEventsCache.remove(merge)
        }
        return queued
    }
}

/**
 * Resolved from the Spring context on every access and never cached here.
 */
val eventMergeAnalyzer: EventMergeAnalyzer
    get() = ServiceLocator.getBean("eventMergeAnalyzer") as EventMergeAnalyzer
