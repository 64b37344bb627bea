package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationGroup
import jetbrains.youtrack.api.notifications.NotificationTemplateDescriptor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * The catalogue of notification templates: every group, case and template descriptor bean. Template ids
 * are file names. A case uses its main templates (one per component type), the templates they require
 * and, recursively, the templates those include.
 */
@Service("notificationPool")
class NotificationPool {

    @Autowired(required = false)
    private var groups: List<NotificationGroup> = emptyList()

    @Autowired(required = false)
    private var descriptors: List<NotificationTemplateDescriptor> = emptyList()

    private val cases: List<NotificationCase>
        get() = groups.filterIsInstance<NotificationCase>()

    /**
     * Every template known to the catalogue, each once, in the order groups and cases list them.
     */
    val allTemplates: Collection<NotificationTemplateDescriptor>
        get() {
            val result = LinkedHashMap<String, NotificationTemplateDescriptor>()
            groups.sortedBy { it.ordinal }.forEach { group -> group.templates.forEach { collect(it, result) } }
            descriptors.forEach { collect(it, result) }
            return result.values
        }

    /**
     * The top groups, by ordinal.
     */
    fun findSubgroups(): Collection<NotificationGroup> = groups.filter { it.parent == null }.sortedBy { it.ordinal }

    /**
     * The groups (and cases) directly under [group], by ordinal.
     */
    fun findSubgroups(group: NotificationGroup): Collection<NotificationGroup> =
            groups.filter { it.parent?.id == group.id }.sortedBy { it.ordinal }

    fun findNotificationCaseByName(name: String): NotificationCase? = cases.firstOrNull { it.name == name }

    /**
     * The case whose main template is [templateFileName], or null when it is no case's main template.
     */
    fun findNotificationCase(templateFileName: String): NotificationCase? = cases.firstOrNull { case ->
        NotificationComponentType.values().any { case.getTemplateId(it) == templateFileName }
    }

    /**
     * The cases that use the template [id], directly or through the templates they include.
     */
    fun findNotificationCasesUsing(id: String): List<NotificationCase> = cases.filter { id in usedTemplates(it) }

    /**
     * The variables available to the template [fileName]: those of every case using it.
     */
    fun findAvailableVariables(fileName: String): Set<NotificationDataProperty<*>> =
            findNotificationCasesUsing(fileName).flatMapTo(LinkedHashSet()) { it.availableVariables }

    private fun usedTemplates(case: NotificationCase): Set<String> {
        val result = LinkedHashMap<String, NotificationTemplateDescriptor>()
        case.templates.forEach { collect(it, result) }
        NotificationComponentType.values().forEach { type ->
            case.requiresTemplates(type).forEach { collect(it, result) }
        }
        return result.keys
    }

    /**
     * Adds the template and, recursively, those it includes; a template already seen is not entered again.
     */
    private fun collect(descriptor: NotificationTemplateDescriptor, into: MutableMap<String, NotificationTemplateDescriptor>) {
        if (into.containsKey(descriptor.fileName)) return
        into[descriptor.fileName] = descriptor
        descriptor.localTemplates.forEach { collect(it, into) }
    }
}
