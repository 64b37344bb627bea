// Stand-in for the host application: the workflow rule engine, as far as threads that it ignores.
package jetbrains.youtrack.api.application

import jetbrains.springframework.configuration.runtime.ServiceLocator

/** Changes made by an ignored thread start no workflow rules and no notifications. */
interface RuleEngine {
    val isIgnoreThread: Boolean

    fun addIgnoreThread()

    fun removeIgnoreThread()
}

val ruleEngine: RuleEngine
    get() = ServiceLocator.getBean("ruleEngine") as RuleEngine
