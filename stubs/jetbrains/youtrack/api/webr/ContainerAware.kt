// Stand-in for the host application: objects that do their work for the bean container they were made in.
package jetbrains.youtrack.api.webr

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

interface ContainerAware {
    val container: BeanContainer

    /** Runs [block] in a transaction with [container] set on the current thread, then restores the previous one. */
    fun <T> transactionalInScope(block: () -> T): T {
        val old = WebLocalScope.getNullableContainer()
        WebLocalScope.setLocalBeanContainer(container)
        try {
            return DnqUtils.getTransientStore().transactional { block() }
        } finally {
            if (old != null) WebLocalScope.setLocalBeanContainer(old) else WebLocalScope.removeLocalBeanContainer()
        }
    }
}

/** A property of a [ContainerAware] object computed by [block] on each read, in its scope and a transaction. */
class LocalScopedDelegate<T>(private val block: () -> T) : ReadOnlyProperty<ContainerAware, T> {
    override fun getValue(thisRef: ContainerAware, property: KProperty<*>): T = thisRef.transactionalInScope(block)
}
