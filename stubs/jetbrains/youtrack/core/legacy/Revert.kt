// Stand-in for the host application: undoing the current transaction's changes.
package jetbrains.youtrack.core.legacy

import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/** Undoes every change made so far in the transaction running on this thread. */
fun revert() {
    DnqUtils.getCurrentTransientSession().revert()
}
