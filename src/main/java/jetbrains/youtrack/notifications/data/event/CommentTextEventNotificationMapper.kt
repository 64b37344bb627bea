/*
 * Maps comment text events to a CommentTextEventAdapter and the comment-post rule mask, but only
 * while the target comment still exists. Both createAdapter and getMask run the same take check,
 * so for a removed or deleted comment each of them returns null and no notification is built.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdIssueComment

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
internal class CommentTextEventNotificationMapper : EventNotificationMapper {
    @Autowired
    @Qualifier("commentTextCategory")
    override lateinit var category: EventCategory

    override fun createAdapter(event: Event): CommentTextEventAdapter? = CommentTextEventAdapter(event).takeIf { take(event) }

    override fun getMask(event: Event): Int? = if (take(event)) RuleType.NOTIFY_ON_COMMENT_POST.mask else null

    /**
     * The comment must be neither removed nor flagged as deleted; either condition alone rejects
     * the event.
     */
    private fun take(event: Event): Boolean = event.target.toXd<XdIssueComment>().run {
        !this.isRemoved && !this.deleted
    }
}
