/*
 * Holds process-wide settings for notification sending: the delay before a queued job is sent, and
 * whether job failures are only logged.
 */
package jetbrains.youtrack.notifications.sending

import java.util.concurrent.TimeUnit

import mu.KLogging

object NotificationJobProcessorUtils : KLogging() {
    private const val NOTIFICATION_JOB_PROCESSOR_TIMEOUT = "jetbrains.youtrack.notificationjobprocessor.timeout"
    /**
     * Starts at one minute (60000 ms) until initTimeToWait or setTimeToWaitBeforeSend replaces it.
     */
    private var DEFAULT_TIME_TO_WAIT_BEFORE_SEND = TimeUnit.MINUTES.toMillis(1)
    /**
     * When true, NotificationJob.execute logs a failed send instead of rethrowing it.
     */
    private var SAFE_NOTIFICATION_MODE = true

    fun setTimeToWaitBeforeSend(time: Long) {
        logger.info { "Applying notification send delay $time (using for cluster notification merge)" }
        DEFAULT_TIME_TO_WAIT_BEFORE_SEND = time
    }

    fun getTimeToWaitBeforeSend(): Long {
        return DEFAULT_TIME_TO_WAIT_BEFORE_SEND
    }

    fun getSafeMode(): Boolean {
        return SAFE_NOTIFICATION_MODE
    }

    fun setSafeMode(value: Boolean) {
        logger.info { "Applying notification safe mode $value (exceptions during execution of notification job are logged only)" }
        SAFE_NOTIFICATION_MODE = value
    }

    fun initTimeToWait() {
        try {
            // Long.getLong returns the current delay when the property is missing or not a number,
            // so the !! does not fire then; any error is logged and leaves the delay unchanged.
            setTimeToWaitBeforeSend(java.lang.Long.getLong(NOTIFICATION_JOB_PROCESSOR_TIMEOUT, DEFAULT_TIME_TO_WAIT_BEFORE_SEND)!!)
        } catch (t: Throwable) {
            logger.error(t) { "Error parsing $NOTIFICATION_JOB_PROCESSOR_TIMEOUT" }
        }
    }
}
