// Stand-in for the host application: a plug-in's contribution to the usage statistics report.
package jetbrains.charisma.statistics

/** The host's statistics report adds the parameters of every such bean. */
interface StatisticsCommonParamsProvider {
    fun getIntParams(): Map<String, Int> = emptyMap()

    fun getBoolParams(): Map<String, Boolean> = emptyMap()

    fun getStringParams(): MutableMap<String, String> = mutableMapOf()
}
