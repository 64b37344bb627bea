// Stand-in for the host application: the common part of its usage statistics report.
package jetbrains.charisma.statistics

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/** Gathers the parameters of every [StatisticsCommonParamsProvider] bean into one report. */
@Component("statisticsCommonParamsReport")
class StatisticsCommonParamsReport {
    @Autowired(required = false)
    private var providers: List<StatisticsCommonParamsProvider> = emptyList()

    fun collect(): Map<String, Any> = providers.fold(sortedMapOf<String, Any>()) { report, provider ->
        report.apply {
            putAll(provider.getIntParams())
            putAll(provider.getBoolParams())
            putAll(provider.getStringParams())
        }
    }
}
