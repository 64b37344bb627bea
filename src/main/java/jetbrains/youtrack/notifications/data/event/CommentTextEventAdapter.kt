/*
 * Presents a change of comment text for notifications, naming it Comment and showing the new text
 * after that name. The old and new values each become a one-entry list paired with the comment
 * entity, or an empty list when the value is null.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.NamedValue

class CommentTextEventAdapter(event: Event) : PropertyEventAdapter(event) {
    override val name: String get() = TITLE
    override val presentation: String get() = "$name: $newValue"

    val comment: Entity get() = event.target

    override val removedPresentation: List<NamedValue<Entity>>
        get() = oldValue.let { ov -> if (ov != null) listOf(NamedValue(event.target, ov)) else emptyList() }


    override val addedPresentation: List<NamedValue<out Any?>>
        get() = newValue.let { nv -> if (nv != null) listOf(NamedValue(event.target, nv)) else emptyList() }

    override fun getPropertyValue(value: Any?): String? {
        // A null value gives EMPTY_TEXT instead of null.
        return (value?.toString() ?: EMPTY_TEXT)
    }

    companion object {
        private const val TITLE: String = "Comment"
        private const val EMPTY_TEXT: String = ""
    }

}
