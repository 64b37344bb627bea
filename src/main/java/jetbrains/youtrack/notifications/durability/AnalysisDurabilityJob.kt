/*
 * Restarts notification-analysis durability from the job's timestamp: the durability entity is
 * read inside a transient-store transaction, and restart is called after that transaction returns.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.notifications.persistence.XdNotificationDurability

open class AnalysisDurabilityJob(id: Long = System.currentTimeMillis()) : DurabilityJob(id) {
  override fun execute() {
    val durability = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      XdNotificationDurability.get()
    }
    durability.restart(timestamp)
  }
}
