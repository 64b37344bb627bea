// Stand-in for the host application: issue folder (project, tag, saved search) helpers.
package jetbrains.youtrack.core.persistent

object IssueFolderImpl {
    /** The name shown for "no folder". */
    @JvmStatic
    fun getNullName(): String = "<no project>"
}
