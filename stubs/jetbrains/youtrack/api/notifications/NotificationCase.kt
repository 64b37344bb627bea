// Stand-in for the host application: a kind of notification and its templates.
package jetbrains.youtrack.api.notifications

import jetbrains.exodus.entitystore.Entity

/**
 * A kind of notification (e.g. an issue digest). It is a node of the catalogue whose own templates are its
 * main templates, one per [NotificationComponentType].
 */
interface NotificationCase : NotificationGroup {
    val header: NotificationHeader

    /** The data (not the rendered text) is stored with each notification. */
    val isDataPersistable: Boolean

    /** Data of a newer notification of this case is merged with the data of a pending older one. */
    val isDataCumulative: Boolean

    /** The variables the templates of the case may use. */
    val availableVariables: Set<NotificationDataProperty<*>>

    /** The file name of the main template for [type]: "<case name>_<type suffix>.ftl". */
    fun getTemplateId(type: NotificationComponentType): String

    /** The templates that the main template for [type] includes. */
    fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor>

    /** An id that tells notifications of one case apart by their data; null when they are not told apart. */
    fun retrieveDataId(data: NotificationData): String?
}

/** A case that can fill data for a preview. */
interface DataAwareNotificationCase : NotificationCase {
    /** Fills [data] for a notification about [ctxIssue] to [recipient]. */
    fun extendWithTestData(data: NotificationData, ctxIssue: Entity, recipient: Entity)
}

abstract class AbstractNotificationCase(name: String, titleKey: String, descriptionKey: String) :
    AbstractNotificationGroup(name, titleKey, descriptionKey), DataAwareNotificationCase {

    override val header: NotificationHeader
        get() = YouTrackNotificationHeader.SIMPLE

    override val isDataPersistable: Boolean
        get() = false

    override val isDataCumulative: Boolean
        get() = false

    override val availableVariables: Set<NotificationDataProperty<*>>
        get() = emptySet()

    override fun getTemplateId(type: NotificationComponentType): String = name + "_" + type.suffix + ".ftl"

    override fun requiresTemplates(type: NotificationComponentType): List<NotificationTemplateDescriptor> = emptyList()

    override fun retrieveDataId(data: NotificationData): String? = null

    /** The main templates, one per component type. */
    override val templates: Collection<NotificationTemplateDescriptor>
        get() = NotificationComponentType.values().map { type ->
            object : AbstractNotificationTemplateDescriptor(getTemplateId(type)) {
                override val localTemplates: List<NotificationTemplateDescriptor>
                    get() = requiresTemplates(type)
            }
        }
}
