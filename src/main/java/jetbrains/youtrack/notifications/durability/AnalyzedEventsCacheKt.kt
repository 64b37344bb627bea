/*
 * Fetches the analyzedEventsCache bean from the service locator on each call.
 */
@file:JvmName("AnalyzedEventsCacheKt")

package jetbrains.youtrack.notifications.durability

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getAnalyzedEventsCache(): AnalyzedEventsCache = ServiceLocator.getBean("analyzedEventsCache") as AnalyzedEventsCache
