// Stand-in for the host application: the per-thread context of its HTML builders.
package jetbrains.mps.webr.runtime.builderContext

/** Opened before rendering outside a web request and closed after it; contexts nest. */
object BuilderThreadContext {
    private val depth = ThreadLocal.withInitial { 0 }

    @JvmStatic
    fun initNonLocalBuilderThreadContext() {
        depth.set(depth.get() + 1)
    }

    @JvmStatic
    fun close() {
        val d = depth.get() - 1
        if (d <= 0) depth.remove() else depth.set(d)
    }

    /** Whether a context is open on this thread. */
    @JvmStatic
    fun isOpen(): Boolean = depth.get() > 0
}
