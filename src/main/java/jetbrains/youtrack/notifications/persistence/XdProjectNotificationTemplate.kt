/*
 * Stores project-level notification templates, each linked to one project and identified by a
 * freemarker id, with the (freemarkerId, project) pair declared as a composite index. The
 * companion creates templates, lists a project's templates, and resets them by deleting the stored
 * entities. A reset can target a single id, every component-type id of one notification case, or
 * all of a project's templates except a locked set.
 */
package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink1
import kotlin.reflect.KProperty1
import kotlin.sequences.Sequence

class XdProjectNotificationTemplate(entity: Entity) : XdNotificationTemplate(entity) {
    var project by xdLink1(XdProject)

    companion object : XdNaturalEntityType<XdProjectNotificationTemplate>("ProjectNotificationTemplate", LegacyStoreContainer) {
        fun new(
                project: XdProject,
                freeMarkerId: String,
                content: String,
                init: XdNotificationTemplate.() -> Unit = {})
                : XdNotificationTemplate {
            // init runs after project, content and freemarkerId are assigned, so the caller's
            // block can read or overwrite those values.
            return new().apply {
                this.project = project
                this.content = content
                this.freemarkerId = freeMarkerId
                init()
            }
        }

        // The index pairs freemarkerId with project, so one id can appear once in each of several
        // projects.
        override val compositeIndices: List<List<KProperty1<XdProjectNotificationTemplate, *>>>
            get() = listOf(
                    listOf(XdProjectNotificationTemplate::freemarkerId, XdProjectNotificationTemplate::project)
            )

        fun getForProject(project: XdProject): Sequence<XdProjectNotificationTemplate> {
            return all().filter { it.project eq project }.asSequence()
        }

        fun resetContentForProject(project: XdProject, notificationCase: NotificationCase) {
            // Expands one case into one template id per NotificationComponentType value, and each
            // id gets its own lookup and deletion.
            NotificationComponentType.values().forEach { resetContentForProject(project, notificationCase, it) }
        }

        private fun resetContentForProject(project: XdProject,
                                           notificationCase: NotificationCase,
                                           type: NotificationComponentType) {
            resetContentForProject(project, notificationCase.getTemplateId(type))
        }

        fun resetContentForProject(project: XdProject, id: String) {
            // Only the first match is deleted. If no template matches, firstOrNull gives null and
            // the call does nothing.
            all().filter { (it.project eq project) and (it.freemarkerId eq id) }.firstOrNull()?.delete()
        }

        // Deletes the project's templates that are not locked and returns their ids
        fun resetAllTemplatesToGlobal(project: XdProject, locked: Set<String>): Iterable<String> {
            val templates = getForProject(project)
            val result = mutableListOf<String>()
            templates.forEach {
                val id = it.freemarkerId
                // Ids in locked keep their templates and are left out of the result. For example,
                // templates a and b with locked {b} delete a and return [a].
                if (id !in locked) {
                    result.add(id)
                    it.delete()
                }
            }
            return result
        }
    }
}
