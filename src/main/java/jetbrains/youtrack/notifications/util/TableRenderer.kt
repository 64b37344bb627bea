package jetbrains.youtrack.notifications.util

import java.io.IOException
import mu.KLogging
import org.htmlparser.tags.CompositeTag
import org.htmlparser.tags.TableColumn
import org.htmlparser.tags.TableHeader
import org.htmlparser.tags.TableTag

/**
 * Lays out a table as plain text. Cell lines are padded to their column's width and placed side
 * by side, with a space after each column, and one output line is written for each line of the
 * tallest cell in a row.
 */
class TableRenderer(private val util: PlainTextUtil, tableTag: TableTag) {
    private val myRows = ArrayList<MutableList<TableCell>>()

    init {
        for (tableRow in tableTag.rows) {
            val row = ArrayList<TableCell>()
            myRows.add(row)
            for (node in tableRow.childrenAsNodeArray) {
                if (node is TableColumn || node is TableHeader) {
                    val compositeTag: CompositeTag = node as CompositeTag
                    val html = compositeTag.childrenHTML
                    // The cell HTML is converted recursively with links on, so nested lists, links
                    // and tables in a cell are flattened too.
                    val cellContent = util.toPlainText(html)
                    val cell = TableCell(cellContent)
                    row.add(cell)
                }
            }
        }
    }

    fun print(appendable: Appendable) {
        //calculate column count
        val columnCount = getColumnCount()
        val widths = (0 until columnCount).map { i -> myRows.maxOf { row -> if (i < row.size) row[i].width else 0 } }
        for (row in myRows) {
            // For example, cells of 2 and 3 lines give 3 output lines, and the 2-line cell prints
            // only padding on the third.
            val height = getHeight(row)
            for (lineNumber in 0 until height) {
                for (i in 0 until columnCount) {
                    val cell = if (i < row.size) row[i] else null
                    printLine(appendable, cell, lineNumber, widths[i])
                    printColumnSeparator(appendable)
                }
                printRowSeparator(appendable)
            }
        }
    }

    private fun getHeight(row: List<TableCell>): Int {
        val cell = row.maxByOrNull(TableCell::getHeight)
        return if (cell != null) cell.getHeight() else 0
    }

    private fun getColumnCount(): Int {
        val row = myRows.maxByOrNull(List<TableCell>::size)
        return if (row != null) row.size else 0
    }

    private fun printLine(appendable: Appendable, tableCell: TableCell?, lineNumber: Int, width: Int) {
        try {
            val line = if (tableCell != null && lineNumber < tableCell.getHeight()) tableCell.getLine(lineNumber) else ""
            appendable.append(line.padEnd(width))
        } catch (e: IOException) {
            logger.error(e) { "Can't append line" }
        }
    }

    private fun printColumnSeparator(appendable: Appendable) {
        try {
            appendable.append(COLUMN_SEPARATOR)
        } catch (e: IOException) {
            logger.error(e) { "Can't append column separator" }
        }
    }

    private fun printRowSeparator(appendable: Appendable) {
        try {
            // "%n" formats to the platform line separator.
            val s = String.format(ROW_SEPARATOR)
            appendable.append(s)
        } catch (e: IOException) {
            logger.error(e) { "Can't append column separator" }
        }
    }

    companion object : KLogging() {
        private const val COLUMN_SEPARATOR = " "
        private const val ROW_SEPARATOR = "%n"
    }
}
