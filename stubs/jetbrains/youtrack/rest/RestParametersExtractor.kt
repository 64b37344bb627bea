// Stand-in for the host application: reading typed query parameters of a REST request.
package jetbrains.youtrack.rest

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence

/** Query parameters naming entities and flags; a value that names nothing answers 400. */
interface RestParametersExtractor {
    /** The issue the parameter [name] names (by its readable or entity id); null when not given. */
    fun HttpServletRequest.extractIssue(name: String): XdIssue? {
        val value = getParameter(name)?.takeIf { it.isNotBlank() } ?: return null
        return XdIssue.findById(value) ?: throw BadRequestException("No issue $value")
    }

    /** The user the parameter [name] names (by login or entity id); null when not given. */
    fun HttpServletRequest.extractUser(name: String): XdUser? {
        val value = getParameter(name)?.takeIf { it.isNotBlank() } ?: return null
        return XdUser.all().asSequence().firstOrNull { it.login == value || it.xdId == value }
            ?: throw BadRequestException("No user $value")
    }

    /** The parameter [name] as true or false; null when not given. */
    fun HttpServletRequest.extractBoolean(name: String): Boolean? =
        when (getParameter(name)?.lowercase()) {
            null, "" -> null
            "true" -> true
            "false" -> false
            else -> throw BadRequestException("$name must be true or false")
        }
}
