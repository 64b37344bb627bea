// Stand-in for the host application: its user and project resources, to which plug-ins add sub-resources.
package jetbrains.youtrack.rest

import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import org.springframework.core.ResolvableType
import org.springframework.stereotype.Component

/** `users/{id}/{path}`: the plug-in resource registered for users under that path, for the user (id or login). */
@Component
@Path("users")
class HostUsersResource {
    @Path("{id}/{path}")
    fun getPluginResource(@PathParam("id") id: String, @PathParam("path") path: String): Any {
        val user = XdUser.all().asSequence().firstOrNull { it.xdId == id || it.login == id } ?: throw NotFoundException()
        return pluginResource(User::class.java, user, path)
    }
}

/** `admin/projects/{id}/{path}`: the plug-in resource registered for projects under that path, for the project (id or short name). */
@Component
@Path("admin/projects")
class HostProjectsResource {
    @Path("{id}/{path}")
    fun getPluginResource(@PathParam("id") id: String, @PathParam("path") path: String): Any {
        val project = XdProject.all().asSequence().firstOrNull { it.xdId == id || it.shortName == id } ?: throw NotFoundException()
        return pluginResource(Project::class.java, project, path)
    }
}

/** Hands [item] (as a REST entity of [type]) to the PluginResource bean for [type] whose path is [path]. */
private fun <T : DatabaseEntity> pluginResource(type: Class<T>, item: XdEntity, path: String): Any {
    val context = ServiceLocator.applicationContext ?: throw NotFoundException()
    val resourceType = ResolvableType.forClassWithGenerics(PluginResource::class.java, type)
    @Suppress("UNCHECKED_CAST")
    val plugin = context.getBeanNamesForType(resourceType).map { context.getBean(it) as PluginResource<T> }
        .firstOrNull { it.path == path } ?: throw NotFoundException()
    return plugin.invoke(XodusDatabase.wrap(type, item.entity))
}
