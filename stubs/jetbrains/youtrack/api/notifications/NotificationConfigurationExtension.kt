// Stand-in for the host application: classes whose static members templates may call.
package jetbrains.youtrack.api.notifications

/** Exposes the static members of [clazz] to notification templates under the name [refName]. */
interface NotificationConfigurationExtension {
    val clazz: Class<*>
    val refName: String
}

/** An extension whose class and name are set by the subclass when it is made. */
abstract class StaticNotificationConfigurationExtension : NotificationConfigurationExtension {
    private var extensionClass: Class<*>? = null
    private var extensionRefName: String? = null

    override val clazz: Class<*>
        get() = extensionClass ?: throw IllegalStateException("The class of the extension is not set")

    override val refName: String
        get() = extensionRefName ?: throw IllegalStateException("The name of the extension is not set")

    protected fun setClazz(clazz: Class<*>) {
        extensionClass = clazz
    }

    protected fun setRefName(refName: String) {
        extensionRefName = refName
    }
}
