// Stand-in for the host application: its usage statistics (counters kept in memory).
package jetbrains.youtrack.api.statistics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.stereotype.Service

/** A counter is named by its category and feature name. */
data class StatisticsFeatureDescription(val category: String, val name: String)

interface StatisticsService {
    /** Null while the host has not decided whether statistics may be collected. */
    val isAllowedToCollectStat: Boolean?

    fun incForInstance(description: StatisticsFeatureDescription, count: Int = 1)
}

/**
 * Counts in memory; collecting is allowed unless the system property
 * "jetbrains.youtrack.statistics.disabled" is "true".
 */
@Service("statService")
class InMemoryStatisticsService : StatisticsService {
    private val counters = ConcurrentHashMap<StatisticsFeatureDescription, AtomicLong>()

    override val isAllowedToCollectStat: Boolean?
        get() = System.getProperty("jetbrains.youtrack.statistics.disabled") != "true"

    override fun incForInstance(description: StatisticsFeatureDescription, count: Int) {
        counters.computeIfAbsent(description) { AtomicLong() }.addAndGet(count.toLong())
    }

}

val statisticsService: StatisticsService
    get() = ServiceLocator.getBean("statService") as StatisticsService
