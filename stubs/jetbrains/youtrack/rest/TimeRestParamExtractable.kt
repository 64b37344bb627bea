// Stand-in for the host application: reading a time interval from the query parameters of a REST request.
package jetbrains.youtrack.rest

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException

/** The parameters `start` and `end` (milliseconds since the epoch) bound an interval. */
interface TimeRestParamExtractable {
    /** (start, end), either null when not given; null when neither is given. */
    fun HttpServletRequest.extractIntervalParams(): Pair<Long?, Long?>? {
        val start = timeParam("start")
        val end = timeParam("end")
        return if (start == null && end == null) null else start to end
    }

    private fun HttpServletRequest.timeParam(name: String): Long? =
        getParameter(name)?.takeIf { it.isNotBlank() }?.let { it.toLongOrNull() ?: throw BadRequestException("$name must be a time in milliseconds") }
}
