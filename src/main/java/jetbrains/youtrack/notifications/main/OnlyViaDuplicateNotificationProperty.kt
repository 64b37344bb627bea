package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

/**
 * Flag exposed under the key "only_via_duplicate": the recipient is told only because the issue is in
 * a duplicate cluster.
 */
@Component("onlyViaDuplicateNotificationProperty")
class OnlyViaDuplicateNotificationProperty : IdenticalSerializableNotificationDataProperty<Boolean> {
    override val name: String = "only_via_duplicate"
    override val type: String get() = "Boolean"
}
