// Stand-in for the host application: texts of the event module.
package jetbrains.youtrack.event

/** The event module's texts (English in this stand-in). */
object Localization {
    fun issueCreatedAt(date: String): String = "Created $date"

    fun issueResolvedAt(date: String): String = "Resolved $date"
}
