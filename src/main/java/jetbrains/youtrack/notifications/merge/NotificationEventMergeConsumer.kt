/*
 * Passes each event merge to the analyzer and, when the analyzer does not take it and the
 * durability feature flag is on, releases the merge from the durability store. onMergeStart
 * registers the merge start in that store only under the same flag, so the store's bookkeeping is
 * kept only while the flag is enabled. isEnabled ignores the issue passed in and reports whether
 * notifications can be produced on the current thread at all.
 */
package jetbrains.youtrack.notifications.merge

import jetbrains.charisma.main.RuleEngineImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.events.EventMergeConsumer
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.analyzer.EventMergeAnalyzer
import jetbrains.youtrack.notifications.durability.NotificationDurabilityFeatureFlag
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability
import jetbrains.youtrack.notifications.sending.NotificationChannelService
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class NotificationEventMergeConsumer : RuleEngineImpl(), EventMergeConsumer {
    @Autowired
    private lateinit var ruleEngine: RuleEngine

    @Autowired
    private lateinit var notificationDurabilityFeatureFlag: NotificationDurabilityFeatureFlag

    @Autowired
    private lateinit var notificationChannelService: NotificationChannelService

    @Autowired
    private lateinit var eventMergeAnalyzer: EventMergeAnalyzer

    /**
     * Notifications are off if either ignore-thread flag is set (the injected rule engine's or the
     * one inherited from RuleEngineImpl), or if no channel is enabled.
     */
    private val isNotificationsEnabled: Boolean
        get() = !ruleEngine.isIgnoreThread && !isIgnoreThread && notificationChannelService.hasEnabledChannels()

    override fun onMerge(merge: EventMerge) {
        // The boolean result decides whether this consumer must release the merge itself.
        val analyzed = eventMergeAnalyzer.analyze(merge, true)
        if (!analyzed) {
            // Release event merge if it was not enqueued for analysis
            if (notificationDurabilityFeatureFlag.isEnabled) {
                XdNotificationDurability.get().releaseMerge(merge)
            }
        }
    }

    override fun isEnabled(issue: Entity): Boolean {
        return this.isNotificationsEnabled
    }

    /**
     * The event is converted to an XdRealEvent only when the flag is on.
     */
    override fun onMergeStart(event: Entity) {
        if (notificationDurabilityFeatureFlag.isEnabled) {
            XdNotificationDurability.get().registerMergeStart(event.toXd<XdRealEvent>())
        }
    }
}
