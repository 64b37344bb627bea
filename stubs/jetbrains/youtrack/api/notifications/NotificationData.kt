// Stand-in for the host application: the notification data handed to templates.
package jetbrains.youtrack.api.notifications

/** The values of one notification, by property; [rootMap] is the data model of its templates. */
interface NotificationData {
    val rootMap: Map<String, *>

    operator fun <T> set(key: NotificationDataProperty<T>, resource: T?)

    operator fun <T> get(key: NotificationDataProperty<T>): T?

    /** Sets a value under a plain variable name. */
    operator fun set(key: String, value: Any?)

    /** The value under a plain variable name. */
    operator fun get(key: String): Any? = rootMap[key]

    /**
     * Merges the data of an older notification of the same kind into this one (the newer). Plain data
     * keeps its own values; cumulative data overrides this.
     */
    fun merge(oldData: NotificationData) {
    }
}
