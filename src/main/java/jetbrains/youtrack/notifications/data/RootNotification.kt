/*
 * Root of the two notification shapes. Jackson picks the subclass from the "type" property
 * ("issue" or "message") and uses NotificationJSON when that property is missing.
 */
package jetbrains.youtrack.notifications.data

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        defaultImpl = NotificationJSON::class)
@JsonSubTypes(
        JsonSubTypes.Type(value = NotificationJSON::class, name = "issue"),
        JsonSubTypes.Type(value = PreRenderedNotificationJSON::class, name = "message"))
sealed class RootNotification {
    abstract val header: String?
}
