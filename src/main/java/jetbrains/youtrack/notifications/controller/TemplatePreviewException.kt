/*
 * Carries an error text plus the rendered output, which is used as the message.
 */
package jetbrains.youtrack.notifications.controller

class TemplatePreviewException(val error: String, val rendered: String, cause: Throwable) : RuntimeException(rendered, cause)
