/*
 * Counts notification reasons and watch rules into the statistics service when collection is
 * enabled. gather walks every composite reason of a non-empty analysis inside a transient-store
 * transaction. staticAnalyseWatchRules scans watch rules with a nonzero mask in batches of 1000.
 * Both paths end in handleWatchFolder, which increments one counter per set mask bit under an id
 * built from prefix, folder id, bit and folder name.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.Reason
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.StatisticsService
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.XdWatchRule
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.springframework.configuration.runtime.ServiceLocator
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.ne
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("reasonStatistics")
class ReasonStatistics {

    /**
     * Prepended to every statistics id this class builds.
     */
    var prefix = ""

    /**
     * Stays null until isEnabled is first read; after that the cached value is kept, so later
     * configuration changes are ignored.
     */
    private var enabled: Boolean? = null

    /**
     * Looked up from the ServiceLocator on every access rather than stored.
     */
    private val statService: StatisticsService
        get() = ServiceLocator.getBean("statService") as StatisticsService

    private val isEnabled: Boolean
        get() {
            if (enabled == null) {
                // The parameter must be exactly "true" and the service must allow collection; the
                // !! throws if isAllowedToCollectStat is null.
                enabled = "true" == ConfigurationParameter.getParameter(GATHER_REASON_STATISTICS_KEY) && statService.isAllowedToCollectStat!!
            }
            return enabled!!
        }

    fun gather(register: NotificationAnalysisMutable?) {
        if (isEnabled && register != null && register.isNotEmpty()) {
            // The cancelling policy is passed only when a provider exists; the toXd lookups in
            // handleWatchFolderReason run inside this transaction.
            DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                register.reasons.values.forEach { handleCompositeReason(it) }
            }
        }
    }

    /**
     * Returns false without scanning when disabled, and true once every matching rule has been
     * processed.
     */
    fun staticAnalyseWatchRules(): Boolean {
        if (!isEnabled) return false

        XdWatchRule
                .filter { it.mask ne 0 }
                .processInBatches(
                        "Watch rule statistics gathering: processed %d watch rules. Speed %1.1f element/sec",
                        1000
                ) { simpleRule ->
                    if (simpleRule.watchFolder.isVisible(simpleRule.owner))
                        // Only rules whose folder is visible to the rule's owner are counted, and
                        // a folder counts as a tag when it is an XdIssueTag.
                        simpleRule.watchFolder.apply { handleWatchFolder(this, RULE_STATISTICS_CATEGORY, simpleRule.mask, this is XdIssueTag) }
                }
        return true
    }

    private fun handleWatchFolder(folder: XdWatchFolder, category: String, mask: Int, isTag: Boolean) {
        // The tag whose name equals the star service's star name is recorded under a fixed name
        // and id, so all star counts merge into one entry.
        val isStar = isTag && starService.starName == folder.name
        val folderName = if (isStar) STAR_STATISTICS_NAME else folder.name
        val folderId = if (isStar) NO_ENTITY_ID else folder.entityId.toString()

        // one statistics entry per rule bit set in the mask
        (1..8).asSequence().filter { (mask and (1 shl it)) != 0 }.forEach {
            // Only bits 1 to 8 are checked, so bit 0 and higher bits are never counted. For
            // example, mask 6 with empty prefix, folder id F and name N gives "F-1[N]" and
            // "F-2[N]".
            val id = "$prefix$folderId-$it[$folderName]"
            statService.incForInstance(createDescription(category, id))
        }
    }

    private fun handleWatchFolderReason(reason: WatchFolderReason, isTag: Boolean) {
        // The cast throws if the reason's entity is not a watch folder.
        val watchFolder = reason.underlyingEntity.toXd() as XdWatchFolder
        handleWatchFolder(watchFolder, REASON_STATISTICS_CATEGORY, reason.mask, isTag)
    }

    private fun handleMentionReasons(reasons: Set<Reason>) {
        val count = reasons.size

        if (count > 0) {
            // With an empty prefix this is "00-0-0[@Mention]". All mentions share this single
            // entry, incremented by the number of mention reasons.
            val id = prefix + NO_ENTITY_ID + "-0" + "[$MENTION_STATISTICS_NAME]"
            statService.incForInstance(createDescription(REASON_STATISTICS_CATEGORY, id), count)
        }
    }

    private fun handleCompositeReason(composite: CompositeReason) {
        // Every saved-search and tag reason is cast to WatchFolderReason, and a reason of any
        // other type would throw here.
        composite.savedSearchReasons.forEach { handleWatchFolderReason(it as WatchFolderReason, false) }
        composite.tagReasons.forEach { handleWatchFolderReason(it as WatchFolderReason, true) }
        handleMentionReasons(composite.mentionReasons)
    }

    private fun createDescription(category: String, reasonId: String): StatisticsFeatureDescription {
        return StatisticsFeatureDescription(category, reasonId)
    }

    companion object {

        private const val GATHER_REASON_STATISTICS_KEY = "jetbrains.youtrack.notifications.statistics"

        private const val REASON_STATISTICS_CATEGORY = "Notification_Reason"

        private const val RULE_STATISTICS_CATEGORY = "Notification_WatchRule"

        private const val NO_ENTITY_ID = "00-0"

        private const val MENTION_STATISTICS_NAME = "@Mention"

        private const val STAR_STATISTICS_NAME = "@Star"
    }
}
