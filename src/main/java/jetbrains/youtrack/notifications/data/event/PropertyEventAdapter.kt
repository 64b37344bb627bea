/*
 * Turns a change of one scalar property into notification text. The name comes from the explicit
 * name when given, else from the event's member name, and the old and new values pass through the
 * overridable getPropertyValue hook. Subclasses replace the name or the hook, and presentation
 * picks those overrides up.
 */
package jetbrains.youtrack.notifications.data.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.notifications.AbstractEventNotificationAdapter
import jetbrains.youtrack.api.notifications.NamedValue

import org.apache.commons.lang.StringUtils

open class PropertyEventAdapter(
    event: Event,
    private val explicitName: String? = null
) : AbstractEventNotificationAdapter<String>(event) {

    companion object {
        private const val DELIMITER = ": "
        private const val CHANGE = "\u2192"
    }

    override val oldValue: String? get() = getPropertyValue(event.oldPropertyValue)

    override val newValue: String? get() = getPropertyValue(event.newPropertyValue)

    /**
     * Capitalizes the first letter only, so a member name of "summary" becomes "Summary".
     */
    override val name: String get() = StringUtils.capitalize(explicitName ?: event.memberName)

    override val removedValues: Iterable<String?>? = null

    override val addedValues: Iterable<String?>? = null

    override val presentation: String
        get() {
            val builder = StringBuilder()
            // A name of Summary with old value a and new value b gives "Summary: a→b"; a null
            // value is appended as the text null.
            builder.append(name).append(DELIMITER).append(oldValue).append(CHANGE).append(newValue)
            return builder.toString()
        }

    protected open fun getPropertyValue(value: Any?): String? {
        return value?.toString()
    }

    override val isMultiValue: Boolean = false

    override val removedPresentation: List<NamedValue<*>?>
        get() = listOf(NamedValue(event, oldValue))

    override val addedPresentation: List<NamedValue<*>?>
        get() = listOf((NamedValue(event, newValue)))
}
