// Stand-in for the host application: a data migration the host runs at start.
package jetbrains.youtrack.refactoring

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdApplicationMetaData
import mu.KLogging

/**
 * Runs at start when [shouldApply] says so; by default that is until it was applied once ([markApplied]).
 * Which refactorings were applied is kept in the store (entities of type "AppliedRefactoring").
 */
abstract class XdRefactoring {
    open val name: String
        get() = javaClass.name

    abstract fun apply(meta: XdApplicationMetaData)

    open fun shouldApply(meta: XdApplicationMetaData): Boolean = !isRefactoringApplied(name)

    /** Records in the current transaction that this refactoring was applied. */
    fun markApplied() {
        if (!isRefactoringApplied(name)) {
            DnqUtils.getCurrentTransientSession().newEntity(APPLIED_TYPE).setProperty(NAME, name)
        }
    }

    fun isRefactoringApplied(name: String): Boolean =
        DnqUtils.getTransientStore().transactional(readonly = true) { session -> !session.find(APPLIED_TYPE, NAME, name).isEmpty }

    companion object : KLogging() {
        private const val APPLIED_TYPE = "AppliedRefactoring"
        private const val NAME = "name"

        /** Applies [refactoring] in its own transaction if it should be; a failure is logged and rolls it back. */
        fun run(refactoring: XdRefactoring) {
            try {
                DnqUtils.getTransientStore().transactional { _ ->
                    val meta = XdApplicationMetaData.get()
                    if (refactoring.shouldApply(meta)) {
                        logger.info { "Applying refactoring ${refactoring.name}" }
                        refactoring.apply(meta)
                    }
                }
            } catch (t: Throwable) {
                logger.error(t) { "Refactoring ${refactoring.name} failed" }
            }
        }
    }
}
