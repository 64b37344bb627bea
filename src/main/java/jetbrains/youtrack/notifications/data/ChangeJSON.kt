/*
 * Read-only view over a NotificationIssueChangeAdapter exposing a change's timestamps, readable
 * time and events; each getter reads the adapter again, so nothing is cached.
 */
package jetbrains.youtrack.notifications.data

import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter

class ChangeJSON(private val adapter: NotificationIssueChangeAdapter) {
    val startTimestamp: Long
        get() = adapter.startTimestamp

    val endTimestamp: Long
        get() = adapter.endTimestamp

    val humanReadableTimeStamp: String
        get() = adapter.getWhen()

    /**
     * Events that are not AbstractEventNotificationAdapter instances are dropped, so this list can
     * be shorter than adapter.events.
     */
    val events: List<EventJSON>
        get() = adapter.events.filterIsInstance<AbstractEventNotificationAdapter<*>>().map { EventJSON(it) }

}
