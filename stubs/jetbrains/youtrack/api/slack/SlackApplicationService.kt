// Stand-in for the host application: where the Slack application is.
package jetbrains.youtrack.api.slack

interface SlackApplicationService {
    /** The Slack application's URL; null when it is not known. */
    val url: String?
}
