// Stand-in for the host application: job processors whose jobs run for the bean container they were made in.
package webr.framework.controller

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor

/** Runs jobs on [threadCount] threads, each job with the creating thread's bean container set. */
open class BeanContainerAwareThreadDelegatingJobProcessor(name: String, threadCount: Int) : JobProcessor(name, threadCount) {
    private val container: BeanContainer = WebLocalScope.getContainer()

    override fun executeJob(job: Job) {
        val old = WebLocalScope.getNullableContainer()
        WebLocalScope.setLocalBeanContainer(container)
        try {
            super.executeJob(job)
        } finally {
            if (old != null) WebLocalScope.setLocalBeanContainer(old) else WebLocalScope.removeLocalBeanContainer()
        }
    }
}

/** The same on a single thread, so its jobs run one after another in queue order. */
open class BeanContainerAwareSingleThreadDelegatingJobProcessor(name: String) : BeanContainerAwareThreadDelegatingJobProcessor(name, 1)
