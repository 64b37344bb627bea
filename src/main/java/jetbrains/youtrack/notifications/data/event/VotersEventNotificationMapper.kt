/*
 * Maps every event to a voters notification, whatever its content: each event gets a new
 * VotersEventAdapter and the NOTIFY_ON_VOTE rule mask, under the category injected as
 * votersCategory.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.EventNotificationMapper
import jetbrains.youtrack.core.watchFolder.RuleType
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
class VotersEventNotificationMapper : EventNotificationMapper {
  @Autowired
  @Qualifier("votersCategory")
  override lateinit var category: EventCategory

  override fun createAdapter(event: Event): EventNotificationAdapter? = VotersEventAdapter(event)

  /**
   * The event is not inspected, so all events get the same mask.
   */
  override fun getMask(event: Event): Int? = RuleType.NOTIFY_ON_VOTE.mask

}
