// Stand-in for the host application: a task the host runs by a cron schedule in the local (domain) scope.
package jetbrains.youtrack.scheduling

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KLogger
import mu.KotlinLogging

/**
 * [cron] is a cron expression with a seconds field first, e.g. "0 0/5 * * * ?" (second 0 of every fifth minute).
 * The host schedules every such bean at start. At each firing the task runs when [shouldSchedule] says so: then,
 * in one transaction, [execute] is called when [shouldExecute] says so.
 */
abstract class LocalCronScheduling {
    abstract val cron: String

    abstract fun execute()

    open fun shouldSchedule(): Boolean = true

    open fun shouldExecute(): Boolean = true

    protected val logger: KLogger = KotlinLogging.logger(javaClass.name)

    /** One firing of the schedule; a failure is logged and the schedule goes on. */
    fun fire() {
        try {
            if (shouldSchedule()) {
                DnqUtils.getTransientStore().transactional { _ ->
                    if (shouldExecute()) {
                        execute()
                    }
                }
            }
        } catch (t: Throwable) {
            logger.error(t) { "Scheduled task ${javaClass.simpleName} failed" }
        }
    }
}
