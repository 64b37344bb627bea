// Stand-in for the host application: turning a stored event into the events it stands for.
package jetbrains.youtrack.event.rollback.multiplier

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EventCategories
import jetbrains.youtrack.event.rollback.EventMultiplier

/**
 * The stand-in stores an issue's creation with its initial summary and description as events of their own,
 * so the creation stands for itself alone.
 */
class AddIssueEventMultiplier : EventMultiplier {
    override fun multiply(event: Event): List<Event>? =
        if (event.category === EventCategories.issueCreated) listOf(event) else null
}

/** A comment's addition is stored with its text, so it stands for itself alone. */
class AddCommentEventMultiplier : EventMultiplier {
    override fun multiply(event: Event): List<Event>? =
        if (event.category === EventCategories.commentText) listOf(event) else null
}
