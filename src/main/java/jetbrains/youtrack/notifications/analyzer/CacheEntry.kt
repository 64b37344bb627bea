/*
 * Holds a search parse result with its errors, stamped with the wall-clock creation time in
 * milliseconds.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.searchRequest.ParseError

data class CacheEntry(val parseResult: IParseResult, val parseErrors: Iterable<ParseError>) {
    val timestamp: Long = System.currentTimeMillis()
}
