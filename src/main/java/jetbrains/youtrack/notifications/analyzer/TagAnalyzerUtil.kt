/*
 * Holds a process-wide tag notification delay, default 10000, and logs every assignment at info
 * level.
 */
package jetbrains.youtrack.notifications.analyzer

import mu.KLogging

object TagAnalyzerUtil : KLogging() {

    var tagNotificationDelay = 10000L
        set(time) {
            logger.info { "Applying tag notification send delay $time" }
            field = time
        }
}
