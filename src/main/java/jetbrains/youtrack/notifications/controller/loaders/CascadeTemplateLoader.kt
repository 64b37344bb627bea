/*
 * Template loader that asks its loaders in list order and wraps the first non-null source together
 * with the loader that found it. This lets later reader and timestamp calls go back to that same
 * loader. loadContent follows the same order but only asks loaders that also implement
 * ContentLoader. An empty list finds nothing.
 */
package jetbrains.youtrack.notifications.controller.loaders

import freemarker.cache.TemplateLoader
import java.io.Reader

class CascadeTemplateLoader : TemplateLoader, ContentLoader {
    var loaders: List<TemplateLoader> = emptyList()

    override fun findTemplateSource(id: String): Any? {
        for (loader in loaders) {
            val source = loader.findTemplateSource(id)
            if (source != null) return Source(source, loader)
        }
        return null
    }

    /**
     * The wrapped loader's closeTemplateSource is not called from here.
     */
    override fun closeTemplateSource(`object`: Any) { // do nothing
    }

    /**
     * The cast assumes the source came from findTemplateSource of this loader.
     */
    override fun getReader(source: Any, charset: String): Reader = (source as Source).getReader(charset)
    override fun getLastModified(source: Any): Long = (source as Source).getLastModified()

    override fun loadContent(id: String, encoding: String): String? {
        for (loader in loaders.filterIsInstance<ContentLoader>()) {
            val content = loader.loadContent(id, encoding)
            if (content != null) return content
        }
        return null
    }

    internal class Source(private val source: Any, private val loader: TemplateLoader) {

        fun getLastModified(): Long {
            return loader.getLastModified(source)
        }

        fun getReader(charset: String): Reader {
            return loader.getReader(source, charset)
        }

        fun close() {
            loader.closeTemplateSource(source)
        }

        /**
         * Two wrappers are equal only when both the loader and the underlying source match. Equal
         * sources from different loaders therefore count as different.
         */
        override fun equals(other: Any?) = (other is Source) && other.loader == loader && other.source == source

        /**
         * Consistent with equals, because it combines the same two fields.
         */
        override fun hashCode(): Int = loader.hashCode() + 31 * source.hashCode()
    }
}
