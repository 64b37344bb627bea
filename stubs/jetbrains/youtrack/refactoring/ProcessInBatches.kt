// Stand-in for the host application: helpers that walk large queries batch by batch.
package jetbrains.youtrack.refactoring

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

private const val DEFAULT_BATCH_SIZE = 100

/**
 * Calls [action] on every entity of the query, [batchSize] entities per transaction (joining the caller's, if
 * any). After each batch [progressMessage] is logged, formatted with the count processed so far and the speed
 * (elements per second).
 */
fun <T : XdEntity> XdQuery<T>.processInBatches(progressMessage: String, batchSize: Int = DEFAULT_BATCH_SIZE, action: (T) -> Unit) {
    val started = System.currentTimeMillis()
    var processed = 0
    val all = DnqUtils.getTransientStore().transactional(readonly = true) { _ -> toList() }
    all.chunked(batchSize.coerceAtLeast(1)).forEach { batch ->
        DnqUtils.getTransientStore().transactional { _ -> batch.filter { !it.isRemoved }.forEach(action) }
        processed += batch.size
        val seconds = (System.currentTimeMillis() - started).coerceAtLeast(1) / 1000.0
        logger.info { String.format(progressMessage, processed, processed / seconds) }
    }
}

/**
 * Calls [action] on every entity of the query, [batchSize] entities per transaction, for actions that take the
 * entity out of the query (e.g. delete it): the entities are collected first, so the shrinking query is not
 * walked while it changes.
 */
fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(batchSize: Int = DEFAULT_BATCH_SIZE, action: (T) -> Unit) {
    val all = DnqUtils.getTransientStore().transactional(readonly = true) { _ -> toList() }
    all.chunked(batchSize.coerceAtLeast(1)).forEach { batch ->
        DnqUtils.getTransientStore().transactional { _ -> batch.filter { !it.isRemoved }.forEach(action) }
    }
}
