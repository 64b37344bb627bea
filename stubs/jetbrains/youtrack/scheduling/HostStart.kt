// Stand-in for the host application: what the host does with a plug-in's beans once its context is built.
package jetbrains.youtrack.scheduling

import java.lang.management.ManagementFactory
import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.refactoring.XdRefactoring
import mu.KLogging
import org.springframework.context.ApplicationListener
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.event.ContextClosedEvent
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter
import org.springframework.jmx.support.RegistrationPolicy
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.support.CronTrigger

/**
 * [start] applies the refactorings, starts the lifecycle listeners, schedules the cron tasks and exports the
 * JMX beans (@ManagedResource) to the platform MBean server; when the context closes, it undoes the last three
 * in reverse order.
 */
object HostStart : KLogging() {
    fun start(context: ConfigurableApplicationContext) {
        applyRefactorings(context)
        val listeners = startLifecycleListeners(context)
        val scheduler = scheduleCronTasks(context)
        val exporter = exportJmxBeans(context)
        context.addApplicationListener(ApplicationListener<ContextClosedEvent> { event ->
            if (event.applicationContext === context) {
                exporter.destroy()
                scheduler.shutdown()
                listeners.asReversed().forEach {
                    try {
                        it.stop()
                    } catch (t: Throwable) {
                        logger.error(t) { "Lifecycle listener ${it.javaClass.name} failed to stop" }
                    }
                }
            }
        })
    }

    /** Every refactoring of every [RefactoringList] bean, in list order; each in its own transaction. */
    private fun applyRefactorings(context: ConfigurableApplicationContext) {
        val refactorings = context.getBeansOfType(RefactoringList::class.java).values.flatMap { it.refactorings }
        refactorings.forEach { XdRefactoring.run(it) }
    }

    private fun startLifecycleListeners(context: ConfigurableApplicationContext): List<AppLifecycleListener> {
        val listeners = context.getBeansOfType(AppLifecycleListener::class.java).values.toList()
        listeners.forEach {
            logger.info { "Starting ${it.javaClass.name}" }
            it.start()
        }
        return listeners
    }

    private fun scheduleCronTasks(context: ConfigurableApplicationContext): ThreadPoolTaskScheduler {
        val scheduler = ThreadPoolTaskScheduler().apply {
            poolSize = 2
            setThreadNamePrefix("cron-")
            isDaemon = true
            initialize()
        }
        context.getBeansOfType(LocalCronScheduling::class.java).values.forEach { task ->
            scheduler.schedule({ task.fire() }, CronTrigger(task.cron))
            logger.info { "Scheduled ${task.javaClass.simpleName} by \"${task.cron}\"" }
        }
        return scheduler
    }

    private fun exportJmxBeans(context: ConfigurableApplicationContext): AnnotationMBeanExporter =
        AnnotationMBeanExporter().apply {
            setServer(ManagementFactory.getPlatformMBeanServer())
            setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING)
            setBeanFactory(context.beanFactory)
            afterPropertiesSet()
            afterSingletonsInstantiated()
        }
}
