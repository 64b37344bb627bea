// Stand-in for the host application: which bean container the current thread works for.
package webr.framework.controller

/**
 * A thread works for the container set on it; where none is set, for the single domain this host serves.
 */
object WebLocalScope {
    private val defaultContainer = BeanContainer("default")
    private val local = ThreadLocal<BeanContainer?>()

    @JvmStatic
    fun getContainer(): BeanContainer = local.get() ?: defaultContainer

    @JvmStatic
    fun getNullableContainer(): BeanContainer? = local.get()

    @JvmStatic
    fun setLocalBeanContainer(container: BeanContainer) = local.set(container)

    @JvmStatic
    fun removeLocalBeanContainer() = local.remove()
}
