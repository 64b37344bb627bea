/*
 * Spring bean for the "votes" notification property, holding an Int count.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("votesNotificationProperty")
class VotesNotificationProperty() : IdenticalSerializableNotificationDataProperty<Int> {
    override val name: String = "votes"
    /**
     * Int::class.java is the primitive class, so this label is "int", not "Integer".
     */
    override val type = Int::class.java.simpleName
}
