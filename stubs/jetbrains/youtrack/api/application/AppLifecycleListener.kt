// Stand-in for the host application: beans told when the application starts and stops.
package jetbrains.youtrack.api.application

/** The host calls [start] on every such bean once its context is built, and [stop] before it is closed. */
interface AppLifecycleListener {
    fun start()

    fun stop()
}

open class AppLifecycleListenerAdapter : AppLifecycleListener {
    override fun start() {}

    override fun stop() {}
}
