// Stand-in for the host application: a unit of work run by a JobProcessor.
package jetbrains.exodus.core.execution

abstract class Job {
    /** The processor the job was last queued on. */
    @Volatile
    var processor: JobProcessor? = null
        internal set

    /** When the job's current (or last) run began, in millis; 0 before it has run. */
    @Volatile
    var startedAt: Long = 0L
        internal set

    @Throws(Throwable::class)
    abstract fun execute()

    override fun toString(): String = javaClass.name
}
