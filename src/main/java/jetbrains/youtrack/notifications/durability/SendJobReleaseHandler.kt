/*
 * A release callback for a send job; handle runs this handler's release, then recursively any
 * handler set through setMergedHandler.
 */
package jetbrains.youtrack.notifications.durability

abstract class SendJobReleaseHandler(private val monitor: MergeReleaseMonitor) {
    protected abstract fun release()

    private var mergedHandler: SendJobReleaseHandler? = null

    fun handle() {
        release()
        mergedHandler?.handle()
    }

    fun setMergedHandler(handler: SendJobReleaseHandler) {
        mergedHandler = handler
    }

}
