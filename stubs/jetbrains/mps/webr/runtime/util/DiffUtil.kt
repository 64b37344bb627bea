// Stand-in for the host application: HTML diff of two texts.
package jetbrains.mps.webr.runtime.util

object DiffUtil {
    /**
     * The words of [newText] compared with those of [oldText] (longest common subsequence), as escaped HTML:
     * removed words in `<del>`, added ones in `<ins>`, each with its class and style when given. Runs of white
     * space count as words. When [maxLength] is given, longer texts are compared as one change.
     */
    @JvmStatic
    fun toHtmlDiff(oldText: String?, newText: String?, insClass: String?, delClass: String?, separator: String?,
                   insStyle: String?, delStyle: String?, maxLength: Int?): String {
        val a = tokens(oldText ?: "")
        val b = tokens(newText ?: "")
        val sb = StringBuilder()
        if (maxLength != null && (a.size > maxLength || b.size > maxLength)) {
            wrap(sb, "del", delClass, delStyle, a.joinToString(""))
            sb.append(separator ?: "")
            wrap(sb, "ins", insClass, insStyle, b.joinToString(""))
            return sb.toString()
        }
        val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
        for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
            lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        }
        var i = 0
        var j = 0
        val del = StringBuilder()
        val ins = StringBuilder()
        fun flush() {
            if (del.isNotEmpty()) wrap(sb, "del", delClass, delStyle, del.toString())
            if (del.isNotEmpty() && ins.isNotEmpty()) sb.append(separator ?: "")
            if (ins.isNotEmpty()) wrap(sb, "ins", insClass, insStyle, ins.toString())
            del.setLength(0)
            ins.setLength(0)
        }
        while (i < a.size || j < b.size) {
            when {
                i < a.size && j < b.size && a[i] == b[j] -> {
                    flush(); sb.append(escape(a[i])); i++; j++
                }
                j < b.size && (i == a.size || lcs[i][j + 1] >= lcs[i + 1][j]) -> {
                    ins.append(b[j]); j++
                }
                else -> {
                    del.append(a[i]); i++
                }
            }
        }
        flush()
        return sb.toString()
    }

    private fun tokens(text: String): List<String> = Regex("\\s+|[^\\s]+").findAll(text).map { it.value }.toList()

    private fun wrap(sb: StringBuilder, tag: String, cssClass: String?, style: String?, text: String) {
        sb.append('<').append(tag)
        if (cssClass != null) sb.append(" class=\"").append(escape(cssClass)).append('"')
        if (style != null) sb.append(" style=\"").append(escape(style)).append('"')
        sb.append('>').append(escape(text)).append("</").append(tag).append('>')
    }

    /** [s] with <, >, & and " written as HTML entities. */
    fun escape(s: String): String = buildString {
        for (c in s) when (c) {
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '&' -> append("&amp;")
            '"' -> append("&quot;")
            else -> append(c)
        }
    }
}
