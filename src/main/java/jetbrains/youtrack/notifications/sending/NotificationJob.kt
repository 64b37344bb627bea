package jetbrains.youtrack.notifications.sending

import jetbrains.charisma.persistent.CharismaJob
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.notifications.ReadOnlyModeAware
import jetbrains.youtrack.notifications.durability.SendJobReleaseHandler
import mu.KLogging

abstract class NotificationJob(id: Any) : CharismaJob(id) {
    protected abstract fun sendNotification(): Boolean

    protected open fun handleNotificationSent() {}

    /**
     * Called on the newly queued job with the job it displaced. By default nothing from the old
     * job is kept but its release handler, called when this job ends.
     */
    open fun merge(oldJob: NotificationJob) {
        oldJob.releaseHandler?.let { old -> releaseHandler?.setMergedHandler(old) ?: setReleaseHandler(old) }
        oldJob.releaseHandler = null
    }

    private var releaseHandler: SendJobReleaseHandler? = null

    fun setReleaseHandler(handler: SendJobReleaseHandler) {
        releaseHandler = handler
    }

    /** Called by the processor when the job has ended; its release handler is told once. */
    fun release() {
        val handler = releaseHandler
        releaseHandler = null
        handler?.handle()
    }

    // handleNotificationSent() runs in its own transaction, only after sendNotification() has succeeded
    @Throws(Throwable::class)
    override fun execute() {
        // In read-only mode the job returns at once: nothing is sent and neither transaction below
        // is opened.
        if (shouldSkip()) {
            logger.info { contentInfo + " skipped due to read only mode activation" }
            return
        }

        // The check keeps the thread from being added twice when it is already ignored by the rule
        // engine.
        if (!ruleEngine.isIgnoreThread) {
            ruleEngine.addIgnoreThread()
        }
        try {
            // Sending runs in a writable transaction. A false result is not an error: it only
            // skips handleNotificationSent().
            val isSuccessful = runTransactional(false) { sendNotification() }
            if (isSuccessful) {
                runTransactional(false) { handleNotificationSent() }
            }
        } catch (e: Exception) {
            // With safe mode off the exception is rethrown from inside this read-only transaction
            // and leaves execute(). With it on, it is only logged.
            runTransactional(true) {
                // in safe mode the failure is only logged
                if (NotificationJobProcessorUtils.getSafeMode()) {
                    logFailure(e)
                } else {
                    throw e
                }
            }
        }
    }

    private fun shouldSkip(): Boolean {
        return ReadOnlyModeAware.shouldSkipJob()
    }

    private fun <T> runTransactional(readonly: Boolean, block: () -> T): T {
        return DnqUtils.getTransientStore().transactional(readonly, queryCancellingPolicyProvider?.queryCancellingPolicy) { block() }
    }

    open fun schedule() {
        getNotificationJobProcessor().queue(this)
    }

    abstract val contentInfo: String
    abstract val recipientInfo: String
    abstract val channelId: String

    protected fun logSuccess() {
        logger.info { contentInfo + " -> [" + recipientInfo + ':' + channelId + ']' }
    }

    protected fun logFailure(e: Exception) {
        logger.error(e) { contentInfo + " -X [" + recipientInfo + ':' + channelId + ']' }
    }

    protected fun logWarning(cause: String) {
        logger.warn { contentInfo + " -X [" + recipientInfo + ':' + channelId + "] : " + cause }
    }

    companion object: KLogging()
}
