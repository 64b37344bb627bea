/*
 * Converts an HTML fragment to plain text. It runs an htmlparser Parser over the input and feeds
 * every node to a SmartStringBean, which collapses whitespace, can print link targets, and lays
 * out lists and tables. The bean's accumulated text is the result. The bean receives this utility
 * so that table cells can be converted back through toPlainText.
 */
package jetbrains.youtrack.notifications.util

import jetbrains.charisma.plugin.IPlainTextUtil
import org.htmlparser.Parser
import org.htmlparser.scanners.ScriptScanner
import org.htmlparser.util.ParserException
import org.springframework.stereotype.Component

@Component("plainTextUtil")
class PlainTextUtil : IPlainTextUtil {

    /**
     * The interface entry point always prints link targets.
     */
    override fun toPlainText(htmlText: String) = toPlainText(htmlText, true)

    fun toPlainText(htmlText: String, setLinks: Boolean): String? {
        try {
            val parser = Parser()
            parser.setInputHTML(htmlText)
            // STRICT is a static flag on ScriptScanner, so setting it here affects every parser in
            // the process, not only this one.
            ScriptScanner.STRICT = false
            val bean =
                SmartStringBean(this).apply {
                    setCollapse(true)
                    links = setLinks
                    setReplaceNonBreakingSpaces(false)
                }
            parser.visitAllNodesWith(bean)
            return bean.strings
        } catch (e: ParserException) {
            throw RuntimeException("Can't parse html string", e)
        }
    }

}
