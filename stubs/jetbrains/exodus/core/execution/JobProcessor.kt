// Stand-in for the host application: runs queued jobs on its own threads, now or after a delay.
package jetbrains.exodus.core.execution

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Jobs queued with [queue] run in queue order; jobs queued with [queueIn] run once their delay has passed.
 * An equal job already waiting is not queued twice ([queue]) or is displaced ([queueIn]).
 * A job that throws goes to [exceptionHandler]; [afterProcessingJob] follows every run, failed or not.
 */
open class JobProcessor(val name: String, private val threadCount: Int = 1) {
    @Volatile
    var exceptionHandler: JobProcessorExceptionHandler? = null

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val waiting = ArrayDeque<Job>()
    private val timed = ArrayList<Pair<Job, Long>>()
    private val running = ArrayList<Job>()
    private var threads: List<Thread> = emptyList()
    private var finished = false

    open fun start() {
        lock.withLock {
            if (threads.isNotEmpty() || finished) return
            threads = (1..threadCount.coerceAtLeast(1)).map { n ->
                Thread({ work() }, if (threadCount > 1) "$name-$n" else name).apply { isDaemon = true }
            }
        }
        threads.forEach { it.start() }
    }

    /** Drops the waiting jobs and stops the threads once their current jobs end. */
    open fun finish() {
        val toJoin = lock.withLock {
            finished = true
            waiting.clear()
            timed.clear()
            changed.signalAll()
            threads
        }
        toJoin.filter { it !== Thread.currentThread() }.forEach { it.join(10_000) }
    }

    /** Queues the job to run as soon as a thread is free; false when an equal job is already waiting. */
    open fun queue(job: Job): Boolean = lock.withLock {
        if (finished || waiting.contains(job)) return false
        job.processor = this
        waiting.addLast(job)
        changed.signalAll()
        true
    }

    /** Queues the job to run in [millis]; an equal job waiting for its time is replaced and returned. */
    open fun queueIn(job: Job, millis: Long): Job? = lock.withLock {
        if (finished) return null
        val index = timed.indexOfFirst { it.first == job }
        val old = if (index >= 0) timed.removeAt(index).first else null
        job.processor = this
        timed.add(job to System.currentTimeMillis() + millis.coerceAtLeast(0L))
        changed.signalAll()
        old
    }

    fun pendingTimedJobs(): Int = lock.withLock { timed.size }

    fun getPendingJobs(): List<Job> = lock.withLock { waiting.toList() + timed.map { it.first } }

    val currentJob: Job?
        get() = lock.withLock { running.firstOrNull() }

    protected open fun afterProcessingJob(job: Job) {}

    /** Runs the job on the current (worker) thread. */
    protected open fun executeJob(job: Job) {
        job.execute()
    }

    private fun work() {
        while (true) {
            val job = nextJob() ?: return
            try {
                job.startedAt = System.currentTimeMillis()
                executeJob(job)
            } catch (t: Throwable) {
                val handler = exceptionHandler
                try {
                    if (handler != null) handler.handle(this, job, t) else logger.error(t) { "$name: $job failed" }
                } catch (e: Throwable) {
                    logger.error(e) { "$name: exception handler failed for $job" }
                }
            } finally {
                lock.withLock { running.remove(job) }
                try {
                    afterProcessingJob(job)
                } catch (t: Throwable) {
                    logger.error(t) { "$name: after processing $job" }
                }
            }
        }
    }

    private fun nextJob(): Job? = lock.withLock {
        while (!finished) {
            val now = System.currentTimeMillis()
            timed.filter { it.second <= now }.sortedBy { it.second }.forEach {
                timed.remove(it)
                waiting.addLast(it.first)
            }
            val job = waiting.removeFirstOrNull()
            if (job != null) {
                running.add(job)
                return job
            }
            val nextDue = timed.minOfOrNull { it.second }
            if (nextDue == null) changed.await() else changed.await(nextDue - now, TimeUnit.MILLISECONDS)
        }
        null
    }
}
