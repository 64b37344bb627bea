/*
 * Inside a transaction on the transient store, calls restart on the sending durability record with
 * the job's timestamp; the id defaults to the current time in milliseconds.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.getQueryCancellingPolicyProvider
import jetbrains.youtrack.notifications.persistence.XdSendingDurability

open class SendingDurabilityJob(id: Long = System.currentTimeMillis()) : DurabilityJob(id) {
    override fun execute() {
        DnqUtils.getTransientStore().transactional(queryCancellingPolicy = getQueryCancellingPolicyProvider()?.queryCancellingPolicy) {
            XdSendingDurability.get().restart(timestamp)
        }
    }
}
