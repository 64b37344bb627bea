/*
 * Extends StringBean to add list markers and table layout. Opening OL and UL tags push onto a
 * stack of open lists, and their end tags pop it. Each bullet is indented by nesting depth and
 * then prefixed with a running number or "*". A table tag is laid out as a whole by TableRenderer
 * straight into mBuffer, and child recursion is then switched off for that tag only.
 */
package jetbrains.youtrack.notifications.util

import java.util.LinkedList
import org.htmlparser.Tag
import org.htmlparser.beans.StringBean
import org.htmlparser.tags.Bullet
import org.htmlparser.tags.BulletList
import org.htmlparser.tags.LinkTag
import org.htmlparser.tags.TableTag

class SmartStringBean(private val util: PlainTextUtil) : StringBean() {
    private val myListItems: LinkedList<ListItem> = LinkedList()
    private var myRenderingTable = false

    //Method invoked when each new tag is visited
    override fun visitTag(tag: Tag) {
        // Cleared on every start and end tag, so the flag is true only right after a table has
        // been printed.
        myRenderingTable = false
        if (tag is BulletList) {
            val name = tag.getTagName()
            if ("OL".equals(name, ignoreCase = true)) {
                push(ListType.OL)
            } else if ("UL".equals(name, ignoreCase = true)) {
                push(ListType.UL)
            }
        } else if (tag is TableTag) {
            carriageReturn()
            val tableRenderer = TableRenderer(util, tag)
            // The renderer converts each cell's inner HTML itself, which is why the table's
            // children must not be visited again.
            tableRenderer.print(mBuffer)
            myRenderingTable = true
        } else if (tag is Bullet) {
            printBullet()
        } else if (tag is LinkTag) {
            if (links) {
                mBuffer.append("< ").append(tag.link).append(" >")
            }
        } else {
            super.visitTag(tag)
        }
    }

    override fun visitEndTag(tag: Tag) {
        myRenderingTable = false
        if ("OL".equals(tag.getTagName(), ignoreCase = true)) {
            pop()
        } else if ("UL".equals(tag.getTagName(), ignoreCase = true)) {
            pop()
        } else {
            super.visitEndTag(tag)
        }
    }

    // a table just printed by TableRenderer already contains its children's text
    override fun shouldRecurseChildren(): Boolean {
        return !myRenderingTable
    }

    private fun push(type: ListType) {
        myListItems.addLast(ListItem(type))
    }

    private fun pop() {
        // An end tag with no open list is ignored instead of throwing.
        if (!myListItems.isEmpty()) {
            myListItems.removeLast()
        }
    }

    private fun printBullet() {
        carriageReturn()
        // Indents two spaces per enclosing list. For example, an item in a UL nested inside an OL
        // sits two lists deep, gets one indent and prints "  * ".
        for (i in 0 until myListItems.size - 1) {
            mBuffer.append("  ")
        }
        // A bullet outside any list gets only the line break and no marker.
        if (!myListItems.isEmpty()) {
            val lastItem: ListItem = myListItems.last
            val type: ListType = lastItem.myType
            when (type) {
                ListType.OL -> {
                    mBuffer.append(lastItem.myItemNumber)
                    mBuffer.append(". ")
                }
                ListType.UL -> mBuffer.append("* ")
            }
            // The counter lives on the innermost list, so a nested list restarts at 1 while the
            // outer list keeps its own count.
            lastItem.myItemNumber++
        }
    }

    enum class ListType {
        UL, OL
    }

    private class ListItem(internal var myType: ListType) {

        internal var myItemNumber = 1

    }
}
