/*
 * Keeps parse results and parse errors of saved queries keyed by entity id, bounded in size. A
 * stored entry is reused unless it is missing or its timestamp is below the caller's notOlderThen,
 * in which case the query is parsed again and the stored entry replaced. Parsing runs with the
 * query owner as temporary principal.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.Parser
import jetbrains.charisma.smartui.parser.searchRequest.ParseError
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.persistent.XdSavedQuery

open class ParseResultsCache(val parser: Parser) {
    private val cache = object : LinkedHashMap<EntityId, CacheEntry>() {
        private val maxSize = 1000L
        // Evicts the oldest entry once the cache has grown to maxSize
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<EntityId, CacheEntry>?): Boolean {
            // Eviction follows insertion order; after the put that brings size to 1000 the eldest
            // entry is dropped, so at most 999 entries remain, and replacing an existing key keeps
            // its original position.
            return size >= maxSize
        }
    }

    fun getOrParse(query: XdSavedQuery, notOlderThen: Long): Pair<IParseResult, Iterable<ParseError>> {
        val entry = cache[query.entityId]
        return if (entry == null || entry.timestamp < notOlderThen) parseAndCache(query) else entry.parseResult to entry.parseErrors
    }

    private fun parseAndCache(query: XdSavedQuery): Pair<IParseResult, Iterable<ParseError>> {
        // Throws NullPointerException when the saved query has no owner; the owner principal is
        // set for parsing and always unset in finally.
        val owner = query.owner!!
        val context = Context()
        try {
            principalManager.setTemporaryServerPrincipal(owner.entity)
            val result = parser.parse(null, query.query, context)
            val errors = result.getParseErrors(context, owner.entity)
            cache.put(query.entityId, CacheEntry(result, errors))
            return result to errors
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }
}
