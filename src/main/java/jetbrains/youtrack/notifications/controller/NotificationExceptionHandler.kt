/*
 * Replaces a failed template expression with a short marker instead of aborting rendering.
 * "[removed]" is written when the cause is a deleted entity, and "[error]" for anything else.
 */
package jetbrains.youtrack.notifications.controller

import freemarker.core.Environment
import freemarker.template.TemplateException
import freemarker.template.TemplateExceptionHandler

import java.io.IOException
import java.io.Writer

import jetbrains.exodus.database.exceptions.EntityRemovedException
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException

open class NotificationExceptionHandler : TemplateExceptionHandler {
    override fun handleTemplateException(exception: TemplateException, environment: Environment, writer: Writer) {
        try {
            val cause = exception.cause
            // Only the direct cause is checked; a removal exception wrapped more deeply yields
            // "[error]".
            val removed = cause != null && (cause is EntityRemovedInDatabaseException || cause is EntityRemovedException)
            writer.append(if (removed) "[removed]" else "[error]")
        } catch (e: IOException) {
            // Writer failures are rethrown unchecked, since the interface method cannot declare
            // IOException.
            throw RuntimeException(e)
        }

    }
}
