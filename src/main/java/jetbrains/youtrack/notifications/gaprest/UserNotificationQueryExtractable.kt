/*
 * Builds the query for a user's notifications from request parameters. Each optional parameter
 * that is present (issue container, recipient, time interval, read flag) becomes one condition,
 * the conditions are joined with And, and the result may then be put in reverse order.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.servlet.http.HttpServletRequest

import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyRange
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.rest.RestParametersExtractor
import jetbrains.youtrack.rest.TimeRestParamExtractable

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.reversed

interface UserNotificationQueryExtractable : RestParametersExtractor, TimeRestParamExtractable {

    companion object {
        const val REVERSE_PARAM = "reverse"
        const val CONTAINER_ID_PARAM = "container"
        const val READ_TYPE_PARAM = "read"
    }

    fun HttpServletRequest.extractXdQuery(recipient: XdUser?): XdQuery<XdUserNotification> {
        // A condition is added only when its input is non-null. A missing interval bound widens to
        // the matching Long extreme, so a start of 1000 with no end gives the timestamp range
        // 1000..Long.MAX_VALUE.
        val nodes = listOfNotNull<NodeBase>(
                extractIssue(CONTAINER_ID_PARAM)?.let { XdNotification::issue eq it },
                recipient?.let { XdUserNotification::recipient eq it },
                extractIntervalParams()?.let { (start, end) ->
                    PropertyRange("timestamp", start ?: Long.MIN_VALUE, end ?: Long.MAX_VALUE)
                },
                extractBoolean(READ_TYPE_PARAM)?.let { XdUserNotification::read eq it }
        )
        // all present conditions are combined with AND; no conditions means no filter
        val node = nodes.takeIf { it.isNotEmpty() }?.reduce { p1, p2 -> And(p1, p2) }
        // Only an explicit true reverses the order. An absent or false value keeps the default
        // order.
        val reverse = extractBoolean(REVERSE_PARAM) == true
        return XdUserNotification.query(node).maybeReversed(reverse)
    }

    /**
     * With a null node this returns the unfiltered set of all entities instead of applying an
     * empty query.
     */
    private fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase?): XdQuery<T> {
        return node?.let { all().query(it) } ?: all()
    }

    private fun <T : XdNotification> XdQuery<T>.maybeReversed(reverse: Boolean): XdQuery<T> {
        return if (reverse) reversed() else this
    }
}
