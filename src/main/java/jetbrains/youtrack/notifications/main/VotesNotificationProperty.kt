package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.notifications.IdenticalSerializableNotificationDataProperty
import org.springframework.stereotype.Component

@Component("votesNotificationProperty")
class VotesNotificationProperty() : IdenticalSerializableNotificationDataProperty<Int> {
    override fun getName(): String = "votes"
    /**
     * Int::class.java is the primitive class, so the type is "int".
     */
    override fun getType() = Int::class.java.simpleName
}
