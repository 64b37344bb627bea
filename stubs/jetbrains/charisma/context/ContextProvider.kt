// Stand-in for the host application: the context work runs in, carried over to other threads.
package jetbrains.charisma.context

import jetbrains.charisma.main.principalManager
import jetbrains.exodus.entitystore.Entity

/** The context of a piece of work: the user it was started for. */
class Context(val user: Entity?)

object ContextProvider {
    private val contexts = ThreadLocal<Context?>()

    /** The context set for this thread, else one for the thread's current principal. */
    @JvmStatic
    fun getContext(): Context = contexts.get() ?: Context(principalManager.principal)

    @JvmStatic
    fun setContext(context: Context) {
        contexts.set(context)
    }

    @JvmStatic
    fun unsetContext() {
        contexts.remove()
    }
}
