/*
 * Converts short HTML snippets with PlainTextUtil and checks list numbering, link output, nested
 * indents and table layout.
 */
package jetbrains.youtrack.notifications.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PlainTextUtilTest {
    private val util = PlainTextUtil()

    @Test
    fun `html email body becomes plain text with numbered lists and links`() {
        val text = util.toPlainText("<p>Fixed:</p><ol><li>one</li><li>two <a href=\"http://h/i\">issue</a></li></ol>")!!
        assertTrue(text.contains("1. one"), text)
        // With links on, the URL is written as "< url >" between the text before the link and the
        // link text.
        assertTrue(text.contains("2. two< http://h/i > issue"), text)
    }

    @Test
    fun `links are left out when not asked for and nested lists indent`() {
        // false leaves link URLs out; the nested ordered list is indented two spaces under its
        // parent item.
        val text = util.toPlainText("<ul><li>a<ol><li>b</li></ol></li></ul><a href=\"http://x\">y</a>", false)!!
        assertTrue(text.contains("* a"), text)
        assertTrue(text.contains("  1. b"), text)
        assertTrue(!text.contains("http://x"), text)
    }

    @Test
    fun `tables are laid out row by row`() {
        val text = util.toPlainText("<table><tr><td>a</td><td>b</td></tr><tr><td>c</td><td>d</td></tr></table>")!!
        // Lines are trimmed at the end because padded cells can leave trailing spaces.
        val lines = text.lines().map { it.trimEnd() }.filter { it.isNotEmpty() }
        assertEquals(listOf("a b", "c d"), lines)
        val wide = util.toPlainText("<table><tr><td>long</td><td>b</td></tr><tr><td>c</td><td>d</td></tr></table>")!!
        // Cells are padded to the widest cell of their column: "c" is padded to the width of
        // "long", which gives "c    d".
        assertEquals(listOf("long b", "c    d"), wide.lines().map { it.trimEnd() }.filter { it.isNotEmpty() })
    }
}
