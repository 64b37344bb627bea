// Stand-in for the host application: typed message accessors served by the localizer.
package jetbrains.youtrack.api.l10n

import kotlin.properties.ReadOnlyProperty

/** Marks an object that declares messages with [localize0], [localize1]. */
interface LocalizationMessagesContainer

/** A message without arguments, read in the current user's locale on each call. */
fun localize0(key: String): ReadOnlyProperty<LocalizationMessagesContainer, () -> String> =
    ReadOnlyProperty { _, _ -> { localizer.localizedMsg(key) } }

/** A message with one argument, read in the current user's locale on each call. */
fun localize1(key: String): ReadOnlyProperty<LocalizationMessagesContainer, (Any?) -> String> =
    ReadOnlyProperty { _, _ -> { arg -> localizer.localizedMsg(key, arg) } }
