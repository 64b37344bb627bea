// Stand-in for the host application: an error found in a search query.
package jetbrains.charisma.smartui.parser.searchRequest

class ParseError(val message: String) {
    override fun toString(): String = message
}
