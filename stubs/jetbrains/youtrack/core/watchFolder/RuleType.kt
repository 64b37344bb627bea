// Stand-in for the host application: the kinds of changes a watch rule notifies about.
package jetbrains.youtrack.core.watchFolder

/**
 * Each kind is one bit of a watch rule's mask, bits 1 to 8 (bit 0 is never used by a rule).
 */
enum class RuleType {
    NOTIFY_ON_ISSUE_UPDATE,
    NOTIFY_ON_NEW_ISSUE,
    NOTIFY_ON_ISSUE_RESOLVE,
    NOTIFY_ON_COMMENT_POST,
    NOTIFY_ON_VOTE,
    NOTIFY_ON_TAG,
    NOTIFY_ON_UNTAG,
    NOTIFY_ON_TIME_TRACKING;

    val mask: Int get() = 1 shl (ordinal + 1)

    /** Whether [mask] has this kind's bit. */
    fun `is`(mask: Int): Boolean = (mask and this.mask) != 0

    /** [mask] with this kind's bit set or cleared. */
    fun set(mask: Int, value: Boolean): Int = if (value) mask or this.mask else mask and this.mask.inv()

    companion object {
        /** Whether the two masks share a bit. */
        @JvmStatic
        fun `is`(mask: Int, other: Int): Boolean = (mask and other) != 0
    }
}
