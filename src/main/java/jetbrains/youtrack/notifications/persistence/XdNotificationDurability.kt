package jetbrains.youtrack.notifications.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyRange
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.event.merge.groupByContainerAndMerge
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.notifications.analyzer.eventMergeAnalyzer
import jetbrains.youtrack.notifications.durability.getAnalyzedEventsCache
import jetbrains.youtrack.persistent.tryFindById
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import mu.KLoggable
import mu.KLogger

/**
 * Analysis durability: which stored events every recipient was already notified about.
 *
 * [epochalEventId] is the local id of the last event all notifications were made for; every event
 * up to it is done. A merge that starts being analysed puts its first event into
 * [startedMergeBegins]; releasing the merge takes it out and puts its last event into
 * [releasedMergeEnds]. The epoch moves forward over released merge ends, but never past the
 * earliest merge begin that is still locked. Events after the epoch that are neither in analysis
 * nor released are analysed again by [restart].
 */
class XdNotificationDurability(entity: Entity) : XdDurability(entity) {
  companion object : XdSingletonEntityType<XdNotificationDurability>("NotificationDurability", LegacyStoreContainer), KLoggable {

    override val logger: KLogger = logger()

    override fun XdNotificationDurability.initSingleton() {
      // Events created before the durability existed are never analysed again.
      epochalEventId = XdRealEvent.lastId
    }
  }

  var epochalEventId by xdLongProp()

  val startedMergeBegins by xdLink0_N(XdRealEvent)

  val releasedMergeEnds by xdLink0_N(XdRealEvent)

  /**
   * Events already analysed but still behind a locked merge begin: the released merge ends after
   * the epoch.
   */
  val processedEvents: Sequence<XdRealEvent>
    get() = releasedMergeEnds.asSequence()

  override val title: String
    get() = "AD"

  /**
   * Restart after the application started: nothing is in analysis any more, so merges whose begin
   * is still locked are analysed again too.
   */
  fun restart() {
    DnqUtils.getTransientStore().transactional {
      // The locks are dropped without moving the epoch, so their merges are analysed again.
      startedMergeBegins.clear()
    }
    restart(System.currentTimeMillis())
  }

  override fun doRestart(till: Long) {
    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      val inAnalysis = getAnalyzedEventsCache().read { toSet() }
      val locked = startedMergeBegins.asSequence().map { it.entityId.localId }.toSet()
      val released = releasedMergeEnds.asSequence().map { it.entityId.localId }.toSet()
      val epoch = epochalEventId
      val events = XdRealEvent.query(PropertyRange("timestamp", Long.MIN_VALUE, till)).asSequence()
          .filter { it.entityId.localId > epoch && it.entityId.localId !in inAnalysis }
          .asQuery(XdRealEvent)
      // A merge with a released end was analysed; one with a locked begin is being analysed.
      val merges = events.groupByContainerAndMerge().filter { merge ->
        merge.eventIds.none { it in released } && merge.eventIds.min() !in locked
      }
      if (merges.isEmpty()) {
        logger.info { "[$title:$till] skipped, no unprocessed events after ${XdRealEvent.toXdId(epoch)}" }
        return@transactional
      }
      logger.info { "[$title:$till] started, analysing ${merges.size} event merges after ${XdRealEvent.toXdId(epoch)}" }
      for (merge in merges) {
        try {
          findEvent(merge.eventIds.min())?.let { registerMergeStart(it) }
          if (!eventMergeAnalyzer.analyze(merge, true)) {
            releaseMerge(merge)
          }
        } catch (e: Throwable) {
          // One failing merge does not stop the others; it is tried again on the next restart.
          logger.error(e) { "[$title:$till] failed to analyse merge ${merge.id}" }
        }
      }
    }
  }

  override fun doReset() {
    // Reset forgets every pending event: the epoch jumps to the last event and no merge is locked.
    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      val lastEventId = XdRealEvent.lastId
      logger.info { "[$title] resetting epochal event id: $epochalEventId -> $lastEventId" }
      epochalEventId = lastEventId
      startedMergeBegins.clear()
      releasedMergeEnds.clear()
    }
  }

  /**
   * Locks the epoch before [event], the first event of a merge that starts being analysed.
   */
  fun registerMergeStart(event: XdRealEvent) {
    DnqUtils.getTransientStore().transactional {
      if (event.entityId.localId > epochalEventId) {
        startedMergeBegins.add(event)
      }
    }
  }

  /**
   * The merge was analysed: its begin is unlocked, its end recorded, and the epoch moved as far
   * as the remaining locks allow.
   */
  fun releaseMerge(merge: EventMerge) {
    val ids = merge.eventIds
    if (ids.isEmpty()) return
    DnqUtils.getTransientStore().transactional {
      startedMergeBegins.toList().filter { it.entityId.localId in ids }.forEach { startedMergeBegins.remove(it) }
      val last = ids.max()
      if (last > epochalEventId) {
        findEvent(last)?.let { releasedMergeEnds.add(it) }
      }
      moveEpoch()
    }
  }

  /**
   * Unlocks every merge begin and moves the epoch as far as the released ends allow.
   */
  fun releaseAllMergeStarts(reason: String) {
    DnqUtils.getTransientStore().transactional {
      val begins = startedMergeBegins.toList()
      begins.forEach { startedMergeBegins.remove(it) }
      moveEpoch()
      logger.info { "[$title] released ${begins.size} locked merge begins due to $reason, epochal event is ${XdRealEvent.toXdId(epochalEventId)}" }
    }
  }

  /**
   * Drops the locks that keep analysed events behind the epoch, see [releaseAllMergeStarts].
   */
  fun releaseLockedEvents(reason: String) = releaseAllMergeStarts(reason)

  private fun moveEpoch() {
    val firstLocked = startedMergeBegins.asSequence().map { it.entityId.localId }.minOrNull()
    val ends = releasedMergeEnds.toList()
    val reachable = ends.map { it.entityId.localId }.filter { firstLocked == null || it < firstLocked }.maxOrNull()
    if (reachable != null && reachable > epochalEventId) {
      epochalEventId = reachable
    }
    ends.filter { it.entityId.localId <= epochalEventId }.forEach { releasedMergeEnds.remove(it) }
  }

  private fun findEvent(localId: Long): XdRealEvent? = XdRealEvent.tryFindById(XdRealEvent.toXdId(localId))
}
