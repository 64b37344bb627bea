/*
 * Lists open notifications under openNotifications for users with admin read permission. getAll
 * reads filters for issue, recipient and timestamp interval from the current request, plus an
 * optional reverse flag. It runs the combined query against XdOpenNotification and wraps each
 * result through the type mapping. assertAccess gates the resource on ADMIN_READ_APP.
 */
package jetbrains.youtrack.notifications.gaprest

import javax.ws.rs.Path

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyRange
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdOpenNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.rest.RestParametersExtractor
import jetbrains.youtrack.rest.TimeRestParamExtractable

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.reversed

import org.springframework.stereotype.Component

import webr.framework.controller.BaseApplication

@Component
@Path("openNotifications")
open class OpenNotificationsResource : XodusRootEntitySequenceResource(
        gapStoreProvider,
        SimpleTypeMapping(XdOpenNotification, OpenNotification::class.java),
        defaultSecurityFilter
), RestParametersExtractor, TimeRestParamExtractable {
    companion object {
        const val REVERSE_PARAM = "reverse"
        const val RECIPIENT_ID_PARAM = "recipient"
        const val CONTAINER_ID_PARAM = "container"
    }

    /**
     * Overrides the base class's default value for the top (page size) setting.
     */
    override val defaultTopValue: Int = 100


    /**
     * With both container and recipient given, reduce yields And(issueNode, recipientNode); with
     * no filters the query stays null and every open notification is returned. A missing interval
     * end becomes Long.MIN_VALUE or Long.MAX_VALUE, so a start of 1000 alone gives the range 1000
     * to Long.MAX_VALUE.
     */
    override fun getAll(): Sequence<DatabaseEntity> {
        val request = BaseApplication.getRequest()

        // Each present request filter becomes a node; all nodes are combined with And
        val query = listOfNotNull(
                request.extractIssue(CONTAINER_ID_PARAM)?.let { XdNotification::issue eq it },
                request.extractUser(RECIPIENT_ID_PARAM)?.let { XdUserNotification::recipient eq it },
                request.extractIntervalParams()?.let { PropertyRange("timestamp", it.first ?: Long.MIN_VALUE, it.second ?: Long.MAX_VALUE) }
        ).let { if (it.isNotEmpty()) it.reduce { acc, q -> And(acc, q) } else null }

        // Compared with true because the extracted value is nullable; a null result keeps the
        // normal order.
        val reverse = request.extractBoolean(REVERSE_PARAM) == true

        return XdOpenNotification
                .query(query)
                .maybeReversed(reverse)
                .asSequence()
                .map { typeMapping.wrap(it.entity) }
    }

    /**
     * Applies the node only when present; a null query yields all entities of the type unfiltered.
     */
    private fun <T : XdEntity> XdEntityType<T>.query(query: NodeBase?): XdQuery<T> {
        return query?.let { this.all().query(it) }
               ?: this.all()
    }

    private fun <T : XdNotification> XdQuery<out T>.maybeReversed(reverse: Boolean): XdQuery<T> {
        return if (reverse) {
            this.reversed()
        } else {
            this
        }
    }

    /**
     * Fails unless the logged-in user holds ADMIN_READ_APP.
     */
    override fun assertAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
    }
}
