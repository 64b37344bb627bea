// Stand-in for the host application: renders Markdown or wiki markup of issue texts to HTML.
package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.util.DiffUtil.escape

/** Makes renderers of issue texts. */
class MarkupRenderFactory {
    fun createBuilder(): MarkupRenderBuilder = MarkupRenderBuilder()
}

val markupRenderFactory: MarkupRenderFactory = MarkupRenderFactory()

/**
 * Renders text to HTML. The text is escaped first, so no HTML of its own (and no script) gets through.
 * Markdown: paragraphs split by blank lines, "#" headings, "-" or "*" list items, `**bold**`, `*italic*`,
 * `` `code` ``, `[text](url)`. Wiki markup: `*bold*`, `_italic_`, `{{code}}`, `[url text]`, line breaks kept.
 * Bare http(s) addresses become links in both.
 */
class MarkupRenderBuilder {
    private var absoluteLinks = false
    private var noJs = false
    private var markdown = true
    private var contextIssue: Entity? = null

    fun absoluteLinks(): MarkupRenderBuilder = apply { absoluteLinks = true }

    fun noJs(): MarkupRenderBuilder = apply { noJs = true }

    fun markdown(markdown: Boolean): MarkupRenderBuilder = apply { this.markdown = markdown }

    fun contextIssue(issue: Entity?): MarkupRenderBuilder = apply { contextIssue = issue }

    fun render(text: String): String = if (markdown) renderMarkdown(text) else renderWiki(text)

    private fun renderMarkdown(text: String): String {
        val out = StringBuilder()
        for (block in text.replace("\r\n", "\n").split(Regex("\n\\s*\n")).filter { it.isNotBlank() }) {
            val lines = block.lines().filter { it.isNotBlank() }
            when {
                lines.all { LIST_ITEM.matches(it) } ->
                    out.append("<ul>").append(lines.joinToString("") { "<li>" + inlineMarkdown(LIST_ITEM.find(it)!!.groupValues[1]) + "</li>" }).append("</ul>")
                lines.size == 1 && HEADING.matches(lines[0]) -> {
                    val m = HEADING.find(lines[0])!!
                    val level = m.groupValues[1].length
                    out.append("<h$level>").append(inlineMarkdown(m.groupValues[2])).append("</h$level>")
                }
                else -> out.append("<p>").append(lines.joinToString("<br/>") { inlineMarkdown(it) }).append("</p>")
            }
        }
        return out.toString()
    }

    private fun inlineMarkdown(line: String): String {
        var s = escape(line)
        s = Regex("`([^`]+)`").replace(s) { "<code>${it.groupValues[1]}</code>" }
        s = Regex("\\[([^\\]]+)]\\((\\S+?)\\)").replace(s) { link(it.groupValues[2], it.groupValues[1]) }
        s = autoLinks(s)
        s = Regex("\\*\\*(.+?)\\*\\*").replace(s) { "<strong>${it.groupValues[1]}</strong>" }
        s = Regex("(?<![*\\w])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![*\\w])").replace(s) { "<em>${it.groupValues[1]}</em>" }
        return s
    }

    private fun renderWiki(text: String): String {
        var s = escape(text.replace("\r\n", "\n"))
        s = Regex("\\{\\{(.+?)}}").replace(s) { "<code>${it.groupValues[1]}</code>" }
        s = Regex("\\[(https?://\\S+) ([^\\]]+)]").replace(s) { link(it.groupValues[1], it.groupValues[2]) }
        s = autoLinks(s)
        s = Regex("(?<![*\\w])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![*\\w])").replace(s) { "<strong>${it.groupValues[1]}</strong>" }
        s = Regex("(?<![_\\w])_(?!\\s)(.+?)(?<!\\s)_(?![_\\w])").replace(s) { "<em>${it.groupValues[1]}</em>" }
        return s.replace("\n", "<br/>")
    }

    /** Bare addresses that are not already inside a link. */
    private fun autoLinks(s: String): String =
        Regex("(?<![\"'>=])\\bhttps?://[^\\s<\"]+").replace(s) { link(it.value, it.value) }

    private fun link(url: String, text: String): String {
        val safe = if (noJs && url.trim().lowercase().startsWith("javascript:")) "#" else url
        return "<a href=\"$safe\">$text</a>"
    }

    companion object {
        private val LIST_ITEM = Regex("^\\s*[-*]\\s+(.*)$")
        private val HEADING = Regex("^(#{1,6})\\s+(.*)$")
    }
}
