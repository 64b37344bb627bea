/*
 * Builds the granular analyzer jobs for issue changes and for tag changes. It converts raw
 * entities into typed wrappers before it constructs a tag job.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Deprecated("Granular notifications are not maintained")
@Service("granularJobFactory")
class GranularAnalyzerJobFactory: AnalyzerJobFactory {
    /**
     * The durable flag comes from the caller and is set after the job is constructed.
     */
    override fun createIssueJob(mergeAdapter: EventMergeAdapter, durable: Boolean): Job =
        GranularAnalyzerJob(mergeAdapter).also { it.isDurable = durable }

    /**
     * The tag and the tagger arrive as raw entities and are wrapped as XdIssueTag and XdUser.
     */
    override fun createTagJob(merge: EventMerge, tag: Entity, tagger: Entity, untag: Boolean): Job =
        GranularTagAnalyzerJob(merge, tag.toXd<XdIssueTag>(), tagger.toXd<XdUser>(), untag)
}
