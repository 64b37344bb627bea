/*
 * Holds a table cell's text split into lines, and reports the line count as its height and the
 * longest line as its width. Null text gives zero lines and width 0.
 */
package jetbrains.youtrack.notifications.util

import java.util.regex.Pattern

class TableCell(multilineText: String?) {
    companion object {
        /**
         * A run such as "\r\n" or "\n\n" counts as one break, so blank lines inside a cell are
         * dropped.
         */
        private val LINE_END = Pattern.compile("[\\n\\r]+")
        private val NO_LINES: Array<String> = emptyArray()
    }

    private var myLines: Array<String> = NO_LINES
    /**
     * Set to -1 until the width is first computed; the value is then cached.
     */
    private var myWidth = -1

    init {
        if (multilineText != null) {
            myLines = LINE_END.split(multilineText)
        }
    }

    val width: Int
        get() {
            if (myWidth == -1) {
                var width = 0
                for (line in myLines) {
                    width = Math.max(width, line.length)
                }
                myWidth = width
            }
            return myWidth
        }

    fun getHeight(): Int {
        return myLines.size
    }

    fun getLine(line: Int): String {
        return myLines[line]
    }
}
