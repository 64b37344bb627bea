/*
 * Limits how much a template render may write and for how long. Every write overload checks the
 * limits before delegating, so a rejected chunk is never stored. The character count and the start
 * time are kept per instance. Breaching either limit logs and throws
 * TemplateRenderTimedOutException. The limits come from system properties, which are read once
 * when the class loads, and a value of 0 turns that check off.
 */
package jetbrains.youtrack.notifications.util

import java.io.StringWriter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import jetbrains.youtrack.notifications.main.TemplateRenderTimedOutException
import mu.KLogging

open class TimeAndSizeLimitedStringWriter : StringWriter() {
    private val size = AtomicInteger(0)
    private val creationTime = System.currentTimeMillis()

    override fun write(c: Int) {
        assertSizeAndTimeout(1)
        super.write(c)
    }

    override fun write(cbuf: CharArray?, off: Int, len: Int) {
        assertSizeAndTimeout(len)
        super.write(cbuf, off, len)
    }

    override fun write(str: String) {
        assertSizeAndTimeout(str.length)
        super.write(str)
    }

    override fun write(str: String?, off: Int, len: Int) {
        assertSizeAndTimeout(len)
        super.write(str, off, len)
    }

    private fun assertSizeAndTimeout(delta: Int) {
        // The delta is added before the comparison and stays added. With the default limit,
        // 1,048,576 characters pass, and the next single character brings the count to 1,048,577
        // and throws.
        if (MAX_RENDERED_NOTIFICATION_SIZE != 0 && size.addAndGet(delta) > MAX_RENDERED_NOTIFICATION_SIZE) {
            val error = TemplateRenderTimedOutException("Maximum notification size limit exceeded. Check your notification templates for loops and recursive inclusion")
            logger.error(error) {"Failed to render template"}
            throw error
        }
        // Time is measured from construction and is checked only when something is written.
        if (MAX_NOTIFICATION_RENDER_TIME != 0 && System.currentTimeMillis() - creationTime > MAX_NOTIFICATION_RENDER_TIME) {
            val error = TemplateRenderTimedOutException("Maximum notification render time limit exceeded. Check your notification templates for loops and recursive inclusion")
            logger.error(error) {"Timed out rendering template"}
            throw error
        }
    }

    companion object : KLogging() {
        /**
         * Integer.getInteger returns the default when the property is absent or not a number.
         */
        val MAX_RENDERED_NOTIFICATION_SIZE: Int = Integer.getInteger("jetbrains.youtrack.notification.max_notification_size",1048576)
        val MAX_NOTIFICATION_RENDER_TIME: Int = Integer.getInteger("jetbrains.youtrack.notification.max_notification_render_time",
            TimeUnit.MINUTES.toMillis(1).toInt())
    }
}
