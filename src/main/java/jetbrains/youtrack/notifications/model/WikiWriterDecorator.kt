/*
 * Acts as a Writer that passes each written chunk through the markup renderer, with absolute links
 * and no JavaScript, and then forwards the result to the wrapped writer. Flush and close are
 * delegated unchanged. Each write call is rendered on its own, so markup that is split across two
 * writes is rendered as two separate pieces.
 */
package jetbrains.youtrack.notifications.model

import java.io.IOException
import java.io.Writer

import jetbrains.charisma.service.markupRenderFactory
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

class WikiWriterDecorator(private var decoracted: Writer, private val contextIssue: Entity?, private val isUsingMarkdown: Boolean?) : Writer() {

    @Throws(IOException::class)
    override fun write(buffer: CharArray, off: Int, len: Int) {
        val rawContent = String(buffer, off, len)
        // The markdown choice uses the explicit flag when it is given. Otherwise it uses the
        // context issue's usesMarkdown setting, and it falls back to true when there is no context
        // entity.
        val renderedContent =
                markupRenderFactory.createBuilder()
                        .absoluteLinks()
                        .noJs()
                        .markdown(isUsingMarkdown ?: contextIssue?.toXd<XdIssue>()?.usesMarkdown ?: true)
                        .contextIssue(contextIssue)
                        .render(rawContent)

        // Trailing spaces, newlines, carriage returns and tabs are cut from every rendered chunk
        // before it is written.
        val resultContent = renderedContent.trimEnd(' ', '\n', '\r', '\t')

        decoracted.write(resultContent)
    }

    @Throws(IOException::class)
    override fun flush() {
        decoracted.flush()
    }

    @Throws(IOException::class)
    override fun close() {
        decoracted.close()
    }
}
