/*
 * Holds only a field prototype's presentation text, as built by FieldAdapter.prototype.
 */
package jetbrains.youtrack.notifications.data

data class CustomFieldPrototypeAdapter(val namePresentation: String)
