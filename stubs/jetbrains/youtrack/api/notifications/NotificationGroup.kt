// Stand-in for the host application: the catalogue of notification templates (groups and cases).
package jetbrains.youtrack.api.notifications

import jetbrains.youtrack.api.l10n.localizer

/** A node of the template catalogue. */
interface NotificationGroup {
    val id: String
    val name: String

    /** The names from the top group down to this one, joined by "/". */
    val path: String

    /** Localized title and description. */
    val title: String
    val description: String

    /** The position among the groups of one parent. */
    val ordinal: Int
    val isEnabled: Boolean
    val customizable: Boolean

    /** The enclosing group; null for a top group. */
    val parent: NotificationGroup?

    /** The templates of this group itself (not of its subgroups). */
    val templates: Collection<NotificationTemplateDescriptor>
}

/** A group known by [name], titled by the message [titleKey] (and described by [descriptionKey]). */
abstract class AbstractNotificationGroup @JvmOverloads constructor(
    override val name: String,
    private val titleKey: String,
    private val descriptionKey: String? = null
) : NotificationGroup {

    override val id: String
        get() = name

    override val path: String
        get() = parent?.let { it.path + "/" + name } ?: name

    override val title: String
        get() = localizer.localizedMsg(titleKey)

    override val description: String
        get() = descriptionKey?.let { localizer.localizedMsg(it) } ?: ""

    override val ordinal: Int
        get() = 0

    /** A group is enabled while its parent is. */
    override val isEnabled: Boolean
        get() = parent?.isEnabled ?: true

    override val customizable: Boolean
        get() = parent?.customizable ?: true

    override val parent: NotificationGroup?
        get() = null

    override val templates: Collection<NotificationTemplateDescriptor>
        get() = emptyList()
}
