// Stand-in for the host application: the current user of the thread.
package jetbrains.charisma.persistent

import java.util.Locale
import jetbrains.youtrack.api.l10n.localizer
import org.joda.time.DateTimeZone

import jetbrains.exodus.entitystore.Entity

class CurrentUser {
    /** The current user (the logged-in one); fails outside a user session. */
    fun get(): Entity = loggedInUser

    /** The current user's general settings. */
    val generalProfile: GeneralProfile
        get() = GeneralProfile(DateTimeZone.getDefault(), localizer.locale)
}

/** A user's time zone (the server's in this stand-in) and locale (the localizer's current one). */
class GeneralProfile(val timeZone: DateTimeZone, val locale: Locale)

val currentUser: CurrentUser = CurrentUser()

@JvmName("currentUserInstance")
fun getCurrentUser(): CurrentUser = currentUser
