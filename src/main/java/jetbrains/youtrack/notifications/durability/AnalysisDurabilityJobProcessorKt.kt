/*
 * Looks up the analysis durability job processor bean by name on every access and casts it to
 * DurabilityJobProcessor.
 */
@file:JvmName("AnalysisDurabilityJobProcessorKt")

package jetbrains.youtrack.notifications.durability

import jetbrains.springframework.configuration.runtime.ServiceLocator

val analysisDurabilityJobProcessor: DurabilityJobProcessor get() = ServiceLocator.getBean("analysisDurabilityJobProcessor") as DurabilityJobProcessor
