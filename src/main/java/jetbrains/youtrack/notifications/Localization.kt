/*
 * Exposes localized messages for notification template errors, resolved by key through the
 * container's delegates.
 */
package jetbrains.youtrack.notifications

import jetbrains.youtrack.api.l10n.LocalizationMessagesContainer
import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1

object Localization : LocalizationMessagesContainer {
    /**
     * Takes one argument, the template id, matching its single key placeholder.
     */
    val cannotLoadDefaultNotificationTemplate by
    localize1("DefaultNotificationTemplateLoader.Cannot_load_default_notification_template_{template_id}_due_to")
    val cannotLoadEmptyTemplate by localize0("NotificationRendererController.Can_t_load_empty_template")
}
