package jetbrains.youtrack.notifications.controller.loaders

import java.io.IOException

/**
 * A template loader that also gives the raw text of a template, for editing.
 */
interface ContentLoader {
    /**
     * The text of the template [id] read with [encoding], or null when this loader does not know the id.
     */
    @Throws(IOException::class)
    fun loadContent(id: String, encoding: String): String?
}
