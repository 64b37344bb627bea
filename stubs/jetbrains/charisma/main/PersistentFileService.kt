// Stand-in for the host application: links to stored files.
package jetbrains.charisma.main

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.security.SignatureDuration
import jetbrains.youtrack.security.entitySigningService
import kotlinx.dnq.toXd
import java.net.URLEncoder

class PersistentFileService {
    /**
     * The link to [what]: "/api/files/<id>/<name>", after the base URL when [withExternalHost]; with a
     * [duration], signed for [user] (by default the current principal, unsigned when there is none).
     */
    fun urlOf(what: XdPersistentFile, user: XdUser? = null, name: String? = null, withExternalHost: Boolean = true,
              duration: SignatureDuration? = null): String {
        val base = if (withExternalHost) xdNotificationsConfig.baseUrl.trimEnd('/') else ""
        val path = "$base/api/files/${what.xdId}/${URLEncoder.encode(name ?: what.name, Charsets.UTF_8)}"
        val signer = user ?: principalManager.principal?.toXd<XdUser>()
        return if (duration != null && signer != null) "$path?sign=${entitySigningService.newSign(signer, what, duration)}" else path
    }
}

val persistentFileService: PersistentFileService = PersistentFileService()
