// Stand-in for the host application: the global notification settings (one entity).
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.net.URI

/**
 * Created on first use from the system properties "jetbrains.youtrack.notifications.<name>" (baseUrl,
 * fromEmail, fromPersonal, replyToEmail, enableSmtp, enableJabber, enablePersistentNotifications,
 * enableRestNotifications); stored afterwards.
 */
class XdNotificationsConfig(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdNotificationsConfig>("NotificationsConfig", LegacyStoreContainer) {
        private const val PREFIX = "jetbrains.youtrack.notifications."

        private fun setting(name: String, default: String?): String? = System.getProperty(PREFIX + name, default)

        override fun XdNotificationsConfig.initSingleton() {
            baseUrl = setting("baseUrl", "http://127.0.0.1:8080")!!
            fromEmail = setting("fromEmail", "youtrack@localhost")!!
            fromPersonal = setting("fromPersonal", null)
            replyToEmail = setting("replyToEmail", null)
            enableSmtp = setting("enableSmtp", "true").toBoolean()
            enableJabber = setting("enableJabber", "false").toBoolean()
            enablePersistentNotifications = setting("enablePersistentNotifications", "true").toBoolean()
            enableRestNotifications = setting("enableRestNotifications", "true").toBoolean()
        }
    }

    @get:JvmName("baseUrlValue")
    @set:JvmName("baseUrlSet")
    var baseUrl by xdRequiredStringProp()

    fun getBaseUrl(): String = baseUrl

    /** The host part of [baseUrl]. */
    val baseUrlHost: String get() = URI(baseUrl).host ?: baseUrl

    var fromEmail by xdRequiredStringProp()
    var fromPersonal by xdStringProp()
    var replyToEmail by xdStringProp()
    var enableSmtp by xdBooleanProp()
    var enableJabber by xdBooleanProp()
    var enablePersistentNotifications by xdBooleanProp()
    var enableRestNotifications by xdBooleanProp()
}
