/*
 * Carries only a custom field's display name, as returned by the deprecated
 * FieldAdapter.prototype.
 */
package jetbrains.youtrack.notifications.accessData

data class CustomFieldPrototypeAdapter(val namePresentation: String)
