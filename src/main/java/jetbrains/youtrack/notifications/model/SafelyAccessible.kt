package jetbrains.youtrack.notifications.model

/**
 * A template model that hands its raw value, not an unwrapped copy, to entity methods called from
 * templates.
 */
interface SafelyAccessible {
    val accessor: Any?
}
