// Stand-in for the host application: marks telling how a change was applied.
package jetbrains.charisma.persistent

/** A change applied with a marker is stored with its [id] in the change's events. */
class ApplyEventMarker(val id: String)

/** A change applied silently: nobody is to be notified of it. */
val silentApplyEventMarker: ApplyEventMarker = ApplyEventMarker("silent")

/** A change applied by the system itself, not by a user. */
val systemApplyEventMarker: ApplyEventMarker = ApplyEventMarker("system")
