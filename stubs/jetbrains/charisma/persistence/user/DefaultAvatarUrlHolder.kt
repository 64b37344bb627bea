// Stand-in for the host application: the avatar shown for users when there is no hub.
package jetbrains.charisma.persistence.user

import org.springframework.stereotype.Component
import webr.framework.url.UrlUtil

/** The default avatar: a classpath image served by the host. */
@Component("defaultAvatarUrl")
class DefaultAvatarUrlHolder {
    fun getUrl(): String = UrlUtil.getClasspathResourceUri("smartui/img/default/avatar.png", true)
}
