/*
 * Creates the job that handles the issue events held by a merge adapter.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.exodus.core.execution.Job

interface AnalyzerJobFactory {

    fun createIssueJob(mergeAdapter: EventMergeAdapter): Job
}
