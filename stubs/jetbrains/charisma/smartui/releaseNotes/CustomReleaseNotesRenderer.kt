// Stand-in for the host application: the extension point that renders one issue of release notes.
package jetbrains.charisma.smartui.releaseNotes

import jetbrains.exodus.entitystore.Entity

interface CustomReleaseNotesRenderer {
    /** The release notes text of [issue], rendered from [data] (the template's variables). */
    fun render(data: MutableMap<String, Any?>, issue: Entity): String
}
