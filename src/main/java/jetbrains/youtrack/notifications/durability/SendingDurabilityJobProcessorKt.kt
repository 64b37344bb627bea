/*
 * Exposes the sending processor as a top-level property, looking the bean up by name and casting
 * it on every read.
 */
@file:JvmName("SendingDurabilityJobProcessorKt")

package jetbrains.youtrack.notifications.durability

import jetbrains.springframework.configuration.runtime.ServiceLocator

val sendingDurabilityJobProcessor: DurabilityJobProcessor
    get() = ServiceLocator.getBean("sendingDurabilityJobProcessor") as DurabilityJobProcessor
