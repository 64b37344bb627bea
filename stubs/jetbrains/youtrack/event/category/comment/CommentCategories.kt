// Stand-in for the host application: the categories of changes of comments.
package jetbrains.youtrack.event.category.comment

import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.category.EventCategories

val commentTextCategory: EventCategory get() = EventCategories.commentText
