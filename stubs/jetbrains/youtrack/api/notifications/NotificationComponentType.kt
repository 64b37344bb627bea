// Stand-in for the host application: the rendered parts of a notification.
package jetbrains.youtrack.api.notifications

/** Each part of a notification is rendered from its own template, named with [suffix]. */
enum class NotificationComponentType(val suffix: String) {
    EMAIL_SUBJECT("subject"),
    EMAIL_BODY("body"),
    JABBER_BODY("jabber")
}
