// Stand-in for the host application: the categories of changes of an issue itself.
package jetbrains.youtrack.event.category.issue

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.category.EventCategories

val issueCreatedCategory: EventCategory get() = EventCategories.issueCreated
val issueDeletedCategory: EventCategory get() = EventCategories.issueDeleted
val issueVisibilityCategory: EventCategory get() = EventCategories.issueVisibility
val projectCategory: EventCategory get() = EventCategories.project
val descriptionCategory: EventCategory get() = EventCategories.description
val tagsCategory: EventCategory get() = EventCategories.tags
val starCategory: EventCategory get() = EventCategories.star
