/*
 * Exposes the notification data property beans as top-level values. Each getter asks
 * ServiceLocator for its bean by name and casts it to the concrete class, and the declared type
 * states what the property carries. JvmName fixes the Java facade class as
 * NotificationPropertiesKt for Java callers. Nothing is cached, so each read returns whatever bean
 * the locator holds at that moment.
 */
@file:JvmName("NotificationPropertiesKt")

package jetbrains.youtrack.notifications.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.notifications.EventNotificationAdapter
import jetbrains.youtrack.api.notifications.NotificationDataProperty
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.notifications.data.NotificationIssueChangeAdapter

/**
 * The notification data property beans, each looked up by its bean name on every access.
 */
val applicationInfoNotificationProperty: NotificationDataProperty<Map<String, String>>
    get() = ServiceLocator.getBean("applicationInfoNotificationProperty") as ApplicationInfoNotificationProperty

/**
 * If the bean under this name is of another class, the cast throws ClassCastException; the same
 * holds for each getter below.
 */
val changesNotificationProperty: NotificationDataProperty<Collection<NotificationIssueChangeAdapter>>
    get() = ServiceLocator.getBean("changesNotificationProperty") as ChangesNotificationProperty

/**
 * The digest analyzer sets this only for the cluster case, as a snapshot of the cluster root.
 */
val clusterRootNotificationProperty: NotificationDataProperty<NotificationIssueAdapter>
    get() = ServiceLocator.getBean("clusterRootNotificationProperty") as ClusterRootNotificationProperty

val eventNotificationProperty: NotificationDataProperty<EventNotificationAdapter>
    get() = ServiceLocator.getBean("eventNotificationProperty") as EventNotificationProperty

/**
 * The digest analyzer sets this true when the recipient is not yet among the issue's notified
 * users.
 */
val initNotificationNotificationProperty: NotificationDataProperty<Boolean>
    get() = ServiceLocator.getBean("initNotificationNotificationProperty") as InitNotificationNotificationProperty

/**
 * The change in the merge for one recipient, built from the snapshot that recipient is shown.
 */
val issueChangeNotificationProperty: NotificationDataProperty<NotificationIssueChangeAdapter>
    get() = ServiceLocator.getBean("issueChangeNotificationProperty") as IssueChangeNotificationProperty

val lastNotificationNotificationProperty: NotificationDataProperty<Boolean>
    get() = ServiceLocator.getBean("lastNotificationNotificationProperty") as LastNotificationNotificationProperty

val textBodyNotificationProperty: NotificationDataProperty<String>
    get() = ServiceLocator.getBean("textBodyNotificationProperty") as TextBodyNotificationProperty

val htmlBodyNotificationProperty: NotificationDataProperty<String>
    get() = ServiceLocator.getBean("htmlBodyNotificationProperty") as HtmlBodyNotificationProperty

val subjectNotificationProperty: NotificationDataProperty<String>
    get() = ServiceLocator.getBean("subjectNotificationProperty") as SubjectNotificationProperty

/**
 * Holds the recipient's composite reason taken from the notification task.
 */
val reasonNotificationProperty: NotificationDataProperty<NotificationReason>
    get() = ServiceLocator.getBean("reasonNotificationProperty") as ReasonNotificationProperty

/**
 * True when no subreason of the recipient concerns the shown snapshot's issue.
 */
val onlyViaDuplicateNotificationProperty: NotificationDataProperty<Boolean>
    get() = ServiceLocator.getBean("onlyViaDuplicateNotificationProperty") as OnlyViaDuplicateNotificationProperty

val tagNotificationProperty: NotificationDataProperty<Entity>
    get() = ServiceLocator.getBean("tagNotificationProperty") as TagNotificationProperty

val untagNotificationProperty: NotificationDataProperty<Boolean>
    get() = ServiceLocator.getBean("untagNotificationProperty") as UntagNotificationProperty

val unvoteNotificationProperty: NotificationDataProperty<Boolean>
    get() = ServiceLocator.getBean("unvoteNotificationProperty") as UnvoteNotificationProperty

val votesNotificationProperty: NotificationDataProperty<Int>
    get() = ServiceLocator.getBean("votesNotificationProperty") as VotesNotificationProperty

val commentUpdatedNotificationProperty: NotificationDataProperty<Boolean>
    get() = ServiceLocator.getBean("commentUpdatedNotificationProperty") as CommentUpdatedNotificationProperty
