// Stand-in for the host application: the issue search query language (a plain subset) and its matching.
package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.customfields.persistence.getSortedFields
import jetbrains.charisma.smartui.parser.searchRequest.ParseError
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdWatchRule
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/**
 * One term of a query: `key: value` or a bare word. A value "me" stands for the user the query is
 * matched for.
 */
class SearchTerm(val key: String?, val value: String) {
    val isMe: Boolean get() = value.equals("me", ignoreCase = true)
}

/** The users a term's "me" can be on an issue, or null when the key does not name users. */
private fun usersOf(key: String, issue: XdIssue): Set<Entity>? = when (key) {
    "reporter", "reported by", "created by" -> setOf(issue.reporter.entity)
    "commenter", "commented by" -> issue.comments.asSequence().map { it.author.entity }.toSet()
    else -> customFieldValues(issue, key)?.filterIsInstance<Entity>()?.toSet()
}

/** The values of the issue's custom field named [name] (entities as such), or null when there is no such field. */
private fun customFieldValues(issue: XdIssue, name: String): List<Any>? {
    val field = getSortedFields(issue.project).asSequence()
        .firstOrNull { it.prototype.name.equals(name, ignoreCase = true) || name == "for" && it.prototype.name.equals("assignee", ignoreCase = true) }
        ?: return null
    return when (val value = field.prototype.getValue(issue)) {
        null -> emptyList()
        is Iterable<*> -> value.filterNotNull().map { (it as? XdEntity)?.entity ?: it }
        is XdEntity -> listOf(value.entity)
        else -> listOf(value)
    }
}

private fun presentation(value: Any): String = when (value) {
    is Entity -> if (value.type == XdUser.entityType) value.toXd<XdUser>().login else (value.getProperty("name") as? String) ?: value.toIdString()
    else -> value.toString()
}

class ParseResult(val terms: List<SearchTerm>, private val errors: List<ParseError>) : IParseResult {
    override fun getParseErrors(context: IContext, user: Entity): Iterable<ParseError> = errors

    override fun matchesIssue(issue: Entity, context: IContext, user: Entity): Boolean {
        val xdIssue = issue.toXd<XdIssue>()
        return errors.isEmpty() && terms.all { matches(it, xdIssue, user) }
    }

    private fun matches(term: SearchTerm, issue: XdIssue, user: Entity): Boolean {
        val key = term.key ?: return textMatches(term.value, issue)
        if (term.isMe) {
            return usersOf(key, issue)?.contains(user) ?: false
        }
        return when (key) {
            "project" -> issue.project.shortName.equals(term.value, true) || issue.project.name.equals(term.value, true)
            "tag" -> issue.tags.asSequence().any { it.name.equals(term.value, true) }
            "reporter", "reported by", "created by" -> issue.reporter.login.equals(term.value, true)
            "commenter", "commented by" -> issue.comments.asSequence().any { it.author.login.equals(term.value, true) }
            "#" -> when (term.value.lowercase()) {
                "unresolved" -> !issue.isResolved
                "resolved" -> issue.isResolved
                else -> false
            }
            else -> customFieldValues(issue, key)?.any { presentation(it).equals(term.value, true) } ?: false
        }
    }

    private fun textMatches(word: String, issue: XdIssue): Boolean =
        (issue.summary ?: "").contains(word, true) || issue.description.contains(word, true) ||
            issue.comments.asSequence().any { (it.text ?: "").contains(word, true) }
}

interface IParseResult {
    fun getParseErrors(context: IContext, user: Entity): Iterable<ParseError>

    fun matchesIssue(issue: Entity, context: IContext, user: Entity): Boolean
}

/**
 * Parses queries such as `project: PRJ tag: Urgent #Unresolved reported by: me crash`: every term must
 * hold. Keys: project, tag, reporter (reported by, created by), commenter (commented by), for (the
 * Assignee field) and custom field names; `#Resolved`, `#Unresolved`; other words are searched in the
 * summary, description and comments. A key without a value is an error.
 */
@Component("parser")
class Parser {
    fun parse(scope: Entity?, query: String, context: IContext): IParseResult {
        val tokens = TOKEN.findAll(query).map { it.value }.toList()
        val terms = ArrayList<SearchTerm>()
        val errors = ArrayList<ParseError>()
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            when {
                token.startsWith("#") && token.length > 1 -> terms.add(SearchTerm("#", token.substring(1)))
                token.endsWith(":") -> {
                    var key = token.dropLast(1).lowercase()
                    // two-word keys: "reported by:", "created by:", "commented by:"
                    if (key == "by" && terms.lastOrNull()?.key == null && terms.isNotEmpty()) {
                        key = terms.removeAt(terms.size - 1).value.lowercase() + " by"
                    }
                    val value = tokens.getOrNull(i + 1)
                    if (value == null || value.endsWith(":")) {
                        errors.add(ParseError("No value for \"$key\""))
                    } else {
                        terms.add(SearchTerm(key, unquote(value)))
                        i++
                    }
                }
                else -> terms.add(SearchTerm(null, unquote(token)))
            }
            i++
        }
        return ParseResult(terms, errors)
    }

    private fun unquote(value: String): String =
        if (value.length >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("{") && value.endsWith("}")))
            value.substring(1, value.length - 1) else value

    companion object {
        private val TOKEN = Regex("\"[^\"]*\"|\\{[^}]*}|[^\\s:]+:|[^\\s]+")
    }
}

/** The users "me" may stand for on an issue so that a query's "me" terms hold; every user when it has none. */
class MeUserData(private val users: Set<Entity>?) {
    fun hasUser(user: Entity): Boolean = users == null || user in users

    /** The rules whose owners "me" may stand for. */
    fun filterWatchRules(rules: EntityIterable): Iterable<XdWatchRule> =
        rules.map { it.toXd<XdWatchRule>() }.filter { hasUser(it.owner.entity) }
}

@Component("meUserAnalyzer")
class MeUserAnalyzer {
    fun getMeData(parseResult: IParseResult, issue: Entity): MeUserData {
        val meTerms = (parseResult as? ParseResult)?.terms?.filter { it.isMe && it.key != null }.orEmpty()
        if (meTerms.isEmpty()) return MeUserData(null)
        val xdIssue = issue.toXd<XdIssue>()
        val users = meTerms.map { usersOf(it.key!!, xdIssue) ?: emptySet() }.reduce { acc, set -> acc intersect set }
        return MeUserData(users)
    }
}
