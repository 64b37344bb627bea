// Stand-in for the host application: a plug-in's sub-resource mounted under one of the host's entity resources.
package jetbrains.charisma.plugin

/**
 * Served at `<host resource of the item>/<path>`: the host hands the item (a user, a project) to
 * [invoke], which gives the resource serving that path.
 */
interface PluginResource<T> {
    val path: String

    fun invoke(item: T): Any
}
