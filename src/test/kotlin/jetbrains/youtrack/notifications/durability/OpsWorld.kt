package jetbrains.youtrack.notifications.durability

import java.lang.management.ManagementFactory
import javax.management.ObjectName
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.TestWorld
import jetbrains.youtrack.scheduling.HostStart
import org.springframework.context.ConfigurableApplicationContext

/** One run of the example host, started as the host starts it (HostStart), and store helpers for the ops tests. */
class OpsWorld(hostStart: Boolean = true) : TestWorld("o") {
    override val context: ConfigurableApplicationContext = example.startContext().also { if (hostStart) HostStart.start(it) }

    /** Runs [block] in a transaction made by [user], so its issue changes are events; [analysed] false keeps them from the analysis. */
    fun <T> change(user: XdUser, analysed: Boolean = true, block: () -> T): T {
        val ruleEngine = context.getBean("ruleEngine") as RuleEngine
        if (!analysed) ruleEngine.addIgnoreThread()
        try {
            return asUser(user, block)
        } finally {
            ruleEngine.removeIgnoreThread()
        }
    }

    fun await(what: String, condition: () -> Boolean) {
        awaitValue(what) { condition().takeIf { it } }
    }

    companion object {
        private val server = ManagementFactory.getPlatformMBeanServer()

        fun mbean(name: String) = ObjectName("jetbrains.youtrack.notifications.jmx:name=$name,*").let { server.queryNames(it, null).single() }

        fun jmxGet(name: String, attribute: String): Any? = server.getAttribute(mbean(name), attribute)

        fun jmxCall(name: String, operation: String, vararg args: Any): Any? =
            server.invoke(mbean(name), operation, args, args.map { if (it is Boolean) "boolean" else if (it is Long) "long" else it.javaClass.name }.toTypedArray())
    }
}
