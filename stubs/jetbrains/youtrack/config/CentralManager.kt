// Stand-in for the host application: its identity and its hub (Ring) settings, from system properties.
package jetbrains.youtrack.config

import jetbrains.exodus.entitystore.Entity

/** Name, version and build of the running application. */
class CentralManager {
    fun getApplicationName(): String = System.getProperty("jetbrains.youtrack.application.name", "Issue Tracker")

    fun getAppicationVersion(): String = System.getProperty("jetbrains.youtrack.application.version", "1.0")

    fun getAppicationBuild(): String = System.getProperty("jetbrains.youtrack.application.build", "1")
}

val centralManager: CentralManager = CentralManager()

/** Whether users and their avatars come from a hub: setting "jetbrains.youtrack.ring.enabled". */
class RingConfig {
    fun isEnabled(): Boolean = java.lang.Boolean.getBoolean("jetbrains.youtrack.ring.enabled")
}

/** Addresses on the hub, whose root is the setting "jetbrains.youtrack.ring.url". */
class RingUrls {
    private val hubUrl: String
        get() = System.getProperty("jetbrains.youtrack.ring.url", "http://127.0.0.1:8080/hub").trimEnd('/')

    fun getAbsoluteHubUserAvatarUrl(user: Entity): String = "$hubUrl/api/rest/avatar/${user.toIdString()}"
}

private val ringConfig = RingConfig()
private val ringUrls = RingUrls()

fun getRingConfig(): RingConfig = ringConfig

fun getRingUrls(): RingUrls = ringUrls
