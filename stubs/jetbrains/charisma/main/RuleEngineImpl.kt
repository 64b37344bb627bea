// Stand-in for the host application: its rule engine, keeping the threads it ignores.
package jetbrains.charisma.main

import jetbrains.youtrack.api.application.RuleEngine
import org.springframework.stereotype.Component

/** Each instance keeps its own set of ignored threads. */
@Component("ruleEngine")
open class RuleEngineImpl : RuleEngine {
    private val ignored = ThreadLocal.withInitial { false }

    override val isIgnoreThread: Boolean
        get() = ignored.get()

    override fun addIgnoreThread() {
        ignored.set(true)
    }

    override fun removeIgnoreThread() {
        ignored.remove()
    }
}
