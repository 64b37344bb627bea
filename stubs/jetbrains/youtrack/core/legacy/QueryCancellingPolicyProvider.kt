// Stand-in for the host application: the source of the query-cancelling policy handed to transactions.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.QueryCancellingPolicy

/** Gives the policy that cancels over-long queries; the in-memory store cancels none, so there is none. */
class QueryCancellingPolicyProvider {
    val queryCancellingPolicy: QueryCancellingPolicy?
        @JvmName("queryCancellingPolicyValue") get() = null

    fun getQueryCancellingPolicy(): QueryCancellingPolicy? = queryCancellingPolicy
}

private val provider = QueryCancellingPolicyProvider()

val queryCancellingPolicyProvider: QueryCancellingPolicyProvider?
    @JvmName("queryCancellingPolicyProviderValue") get() = provider

fun getQueryCancellingPolicyProvider(): QueryCancellingPolicyProvider? = provider
