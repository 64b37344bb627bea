/*
 * Serves as a singleton REST entity that carries the integration application URL under a fixed id.
 */
package jetbrains.youtrack.notifications.slack

import jetbrains.youtrack.gaprest.util.SingletonEntity

open class SlackUrl(val url: String? = null) : SingletonEntity() {
    val id = "slack-integration-config"
}
