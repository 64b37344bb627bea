/*
 * Decides which watch rules should produce notifications for a changed issue and records each one
 * as a tag reason or saved-search reason in a NotificationAnalysisMutable. Tag analysis checks the
 * rules attached to the issue's tags. Saved-search analysis parses every saved query that has
 * watch rules, using a per-thread cache, and matches it against the issue while acting as each
 * rule's owner. The duplicate-cluster entry points also require the owner's cluster-notification
 * setting. Rule masks are bit sets, and a rule applies when its mask shares a bit with the change
 * mask.
 */
package jetbrains.youtrack.notifications.analyzer

import javax.annotation.PostConstruct

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.plugin.XdUserProfileService
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.parser.search.MeUserAnalyzer
import jetbrains.charisma.smartui.parser.search.MeUserData
import jetbrains.charisma.smartui.parser.search.Parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.charisma.watchfolder.DefaultSavedQueriesContainer
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkNotNull
import jetbrains.exodus.util.ByteUtil
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation.READ
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.persistent.watchRules
import jetbrains.youtrack.service.issueDuplicateService

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.distinct
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service("notificationIssueAnalyzer")
class NotificationIssueAnalyzer {

    @Autowired
    private lateinit var parser: Parser

    /**
     * One cache per thread, because ParseResultsCache keeps an unsynchronized LinkedHashMap;
     * init() must run before any analysis, otherwise this lateinit field throws.
     */
    private lateinit var parseResultsCache: ThreadLocal<ParseResultsCache>

    @PostConstruct
    fun init() {
        parseResultsCache = ThreadLocal.withInitial { ParseResultsCache(parser) }
    }

    /**
     * Entry point for the changed issue itself; the cluster-notification profile setting is not
     * consulted.
     */
    fun analyze(issue: XdIssue, cumulativeMask: Int, tasks: NotificationAnalysisMutable) {
        analyzeIssueTags(issue, cumulativeMask, tasks, true)
        analyzeSavedSearches(issue, cumulativeMask, tasks, true)
    }

    /**
     * Same checks as analyze, but every rule owner must also have duplicate-cluster notifications
     * enabled.
     */
    fun analyzeClusterRoot(root: XdIssue, cumulativeMask: Int, tasks: NotificationAnalysisMutable) {
        analyzeIssueTags(root, cumulativeMask, tasks, false)
        analyzeSavedSearches(root, cumulativeMask, tasks, false)
    }

    /**
     * Walks the duplicate cluster of clusterRoot and collects reasons from the other members, each
     * reason recorded with that member's readable id. Two sources are checked per member: its star
     * tag's watch rules, where READ access is tested against clusterRoot rather than the member,
     * and the member reporter's "reported by me" saved search.
     */
    fun analyzeClusterMembers(clusterRoot: XdIssue, cumulativeMask: Int, tasks: NotificationAnalysisMutable) {
        // The "reported by me" folder is found by comparing folder names with this localized
        // string.
        val reportedByMe = localizer.localizedMsg("youtrack.savedsearch.reported_by_me.name")
        val cachedUserProfileService = userProfileService

        // The root is skipped here because analyzeClusterRoot handles it; deleted members are
        // skipped.
        issueDuplicateService.getDuplicateCluster(clusterRoot).iterator().forEach { nextIssue ->
            if (nextIssue == clusterRoot || nextIssue.deleted)
                return@forEach

            val nextIssueId = nextIssue.idReadable
            // Only the tag whose name equals the star tag name is examined.
            nextIssue.tags.query(XdIssueTag::name eq starService.starName).asSequence().forEach {
                it.watchRules.asSequence().filter {
                    val value = it.mask
                    value != 0 &&
                            isClusterNotificationEnabledFor(cachedUserProfileService, it.owner) &&
                            value.match(cumulativeMask) &&
                            it.watchFolder.isVisible(it.owner) &&
                            clusterRoot.isAccessible(READ, it.owner)
                }.forEach { tasks.addTagReason(it, nextIssueId) }
            }

            // Takes at most one rule, the first one found in a folder with that name, so each
            // member adds at most one saved-search reason.
            nextIssue.reporter.watchRules.filter {
                it.watchFolder.name eq reportedByMe
            }.firstOrNull()?.let {
                if (isClusterNotificationEnabledFor(cachedUserProfileService, it.owner) && it.mask.match(cumulativeMask)) {
                    tasks.addSavedSearchReason(it, nextIssueId)
                }
            }
        }
    }

    /**
     * A rule whose mask is 0 never passes, because match then yields 0 for any ruleTypeMask.
     */
    fun analyzeTagChange(tag: XdIssueTag, ruleTypeMask: Int, issue: XdIssue, tasks: NotificationAnalysisMutable) {
        // Lazy, so the readable id is computed only if at least one rule passes the filter.
        val issueId by lazy { issue.idReadable }
        tag.watchRules.asSequence().filter {
            it.mask.match(ruleTypeMask) &&
                    it.watchFolder.isVisible(it.owner) &&
                    issue.isAccessible(READ, it.owner)
        }.forEach { tasks.addTagReason(it, issueId) }
    }

    private fun analyzeIssueTags(issue: XdIssue, cumulativeMask: Int, tasks: NotificationAnalysisMutable, notClusterRoot: Boolean) {
        val issueId = issue.idReadable
        val cachedUserProfileService = userProfileService

        issue.tags.asSequence().forEach {
            it.watchRules.asSequence().filter {
                val value = it.mask
                // A zero mask is rejected first; when notClusterRoot is true, the short-circuit
                // skips the profile lookup.
                value != 0 &&
                        ((notClusterRoot || isClusterNotificationEnabledFor(cachedUserProfileService, it.owner)) &&
                                value.match(cumulativeMask) &&
                                it.watchFolder.isVisible(it.owner) &&
                                issue.isAccessible(READ, it.owner))
            }.forEach { tasks.addTagReason(it, issueId) }
        }
    }

    private fun analyzeSavedSearches(issue: XdIssue, cumulativeMask: Int, tasks: NotificationAnalysisMutable, notClusterRoot: Boolean) {
        val issueId = issue.idReadable
        val cachedUserProfileService = userProfileService
        val cache = parseResultsCache.get()

        // Every saved query that has at least one watch rule, taken once each.
        XdSavedQuery.query(LinkNotNull("watchRules")).distinct().iterator().forEach {
            val searchRequest = it.entity.getLink("searchRequest") ?: return@forEach
            val queryOwner = searchRequest.getLink("owner") ?: return@forEach
            // The owner's current search request must be this one; otherwise the saved query
            // belongs to an abandoned request and is ignored.
            if (queryOwner.getLink("searchRequest") != searchRequest) {
                logger.debug {
                    "Skipped analysis of saved search ${it.entityId}, " +
                            "it refers to abandoned search request for user ${queryOwner.id}"
                }
                return@forEach
            }

            val matchedWatchRules: XdQuery<XdWatchRule>
            val matchedWatchRuleSize: Int
            val isPredefinedSavedQuery: Boolean
            // For predefined queries all rules are kept unfiltered and size -1 marks the count as
            // unknown, which sends getRelevantWatchRules down its filtering path. For other
            // queries rules are filtered by mask in memory, the query is skipped when none remain,
            // and the exact count lets a single rule be read with first().
            if (isPredefined(it)) {
                isPredefinedSavedQuery = true
                matchedWatchRules = it.watchRules
                matchedWatchRuleSize = -1
            } else {
                isPredefinedSavedQuery = false
                val matchedRuleList = it.watchRules.entityIterable.filter { (it.getProperty("mask") as Int).match(cumulativeMask) }
                if (matchedRuleList.isEmpty()) return@forEach
                matchedWatchRules = matchedRuleList.asQuery(XdWatchRule)
                matchedWatchRuleSize = matchedRuleList.size
            }

            try {
                val context: IContext = Context()
                // The cached parse is reused only if it is not older than this timestamp: the
                // issue's updated time after the change, else before it, else one minute ago.
                val timeStamp = tasks.issueAfterChange?.updated
                        ?: tasks.issueBeforeChange?.updated
                        ?: (System.currentTimeMillis() - 60000)
                val (parseResult, errors) = cache.getOrParse(it, timeStamp)
                if (isEmpty(errors)) {
                    // MeUserData is derived from the parse result for this issue and is used to
                    // narrow the rules to users the query applies to.
                    val meUser = meUserAnalyzer.getMeData(parseResult, issue.entity)
                    val relevantWatchRules = getRelevantWatchRules(it, matchedWatchRules, queryOwner, meUser, matchedWatchRuleSize)
                    (if (notClusterRoot) {
                        if (isPredefinedSavedQuery) {
                            // Rules of predefined saved queries were not filtered by mask above
                            relevantWatchRules.filter {
                                it.mask.match(cumulativeMask) && issue.isAccessible(READ, it.owner)
                            }
                        } else {
                            relevantWatchRules.filter {
                                issue.isAccessible(READ, it.owner)
                            }
                        }
                    } else {
                        if (isPredefinedSavedQuery) {
                            // Rules of predefined saved queries were not filtered by mask above
                            relevantWatchRules.filter {
                                it.mask.match(cumulativeMask) &&
                                        isClusterNotificationEnabledFor(cachedUserProfileService, it.owner) &&
                                        issue.isAccessible(READ, it.owner)
                            }
                        } else {
                            relevantWatchRules.filter {
                                isClusterNotificationEnabledFor(cachedUserProfileService, it.owner) &&
                                        issue.isAccessible(READ, it.owner)
                            }
                        }
                    }).forEach {
                        // Rules without an owner are skipped. The match runs with the owner as
                        // temporary principal, and the principal is always unset in finally, even
                        // when matching throws.
                        val owner = it.entity.getLink("owner") ?: return@forEach
                        val manager = principalManager
                        try {
                            manager.setTemporaryServerPrincipal(owner)
                            if (parseResult.matchesIssue(issue.entity, context, owner)) {
                                tasks.addSavedSearchReason(it, issueId)
                            }
                        } finally {
                            manager.unsetTemporaryServerPrincipal()
                        }
                    }
                } else {
                    logger.debug {
                        createErrorDescription(
                                "Parse errors", it, errors.joinToString(";") { it.message })
                    }
                }
            } catch (e: RuntimeException) {
                logger.error(e) {
                    createErrorDescription("Exception", it, e.message)
                }
            }
        }
    }

    /**
     * Example: mask 5 (binary 101) matched against 4 gives 4, so true; matched against 2 gives 0,
     * so false.
     */
    private fun Int.match(ruleType: Int) = ByteUtil.and(this, ruleType) != 0

    private fun isClusterNotificationEnabledFor(service: XdUserProfileService, user: XdUser) =
            service.getNotificationsProfile(user).isDuplicateClusterNotificationsEnabled

    /**
     * For single-user queries only rules owned by the query owner are returned, and only when the
     * me-data includes that owner. A ruleSize of 1 reads the sole rule directly, while -1 or a
     * larger count filters them all. Shared queries are filtered first by the me-data and then by
     * shared visibility.
     */
    private fun getRelevantWatchRules(savedQuery: XdSavedQuery, watchRules: XdQuery<XdWatchRule>, queryOwner: Entity, meUser: MeUserData, ruleSize: Int): List<XdWatchRule> {
        if (savedQuery.isSingleUser) {
            var usersLinks: List<XdWatchRule>? = null
            if (meUser.hasUser(queryOwner)) {
                if (ruleSize == 1) {
                    val rule = watchRules.first()
                    if (rule.entity.getLink("owner") == queryOwner) {
                        usersLinks = listOf(rule)
                    }
                } else {
                    usersLinks = watchRules.asIterable().filter {
                        it.entity.getLink("owner") == queryOwner
                    }
                }
            }
            // usersLinks is still null when the me-data lacks the owner or the single rule has
            // another owner, so an empty list is returned.
            if (usersLinks == null) {
                usersLinks = emptyList()
            }
            return usersLinks
        } else {
            val observersList = meUser.filterWatchRules(watchRules.entityIterable)
            return savedQuery.filterSharedVisible(observersList).toList()
        }
    }

    /**
     * Builds a multi-line report of the saved query's id, name, owner login and query text; a null
     * error is shown as "?".
     */
    private fun createErrorDescription(message: String, savedQuery: XdSavedQuery, error: String?): String {
        return buildString {
            append(message).append(" while processing saved search:\n\n")
            append("\tId   : " + savedQuery.entityId).append("\n")
            append("\tName : " + savedQuery.name).append("\n")
            append("\tOwner: " + savedQuery.searchRequest.owner.login).append("\n")
            append("\tQuery: [" + savedQuery.query + ']').append("\n")
            append("\tError: " + (error ?: "?")).append("\n")
        }
    }

    private val savedQueriesProvider: DefaultSavedQueriesContainer
        get() = ServiceLocator.getBean("savedQueriesProvider") as DefaultSavedQueriesContainer

    private val meUserAnalyzer: MeUserAnalyzer
        get() = ServiceLocator.getBean("meUserAnalyzer") as MeUserAnalyzer

    /**
     * Computed on first use and then kept for the life of this analyzer instance; membership is
     * tested through the set's equality lookup.
     */
    private val predefinedSavedQueries: Set<XdSavedQuery> by lazy {
        savedQueriesProvider.defaultSavedQueryProviders.map { it.orCreateSavedQuery }.toHashSet()
    }

    private fun isPredefined(savedQuery: XdSavedQuery) = savedQuery in predefinedSavedQueries

    companion object : KLogging()
}

val notificationIssueAnalyzer: NotificationIssueAnalyzer
    get() = ServiceLocator.getBean("notificationIssueAnalyzer") as NotificationIssueAnalyzer
