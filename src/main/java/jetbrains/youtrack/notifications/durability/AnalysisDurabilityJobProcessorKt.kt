@file:JvmName("AnalysisDurabilityJobProcessorKt")

package jetbrains.youtrack.notifications.durability

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getAnalysisDurabilityJobProcessor(): DurabilityJobProcessor = ServiceLocator.getBean("analysisDurabilityJobProcessor") as DurabilityJobProcessor
