// Stand-in for the host application: exception helpers.
package jetbrains.charisma.errors

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtil {
    /** The stack trace of [throwable] as printed, with its causes. */
    @JvmStatic
    fun stackTraceToString(throwable: Throwable): String {
        val out = StringWriter()
        PrintWriter(out).use { throwable.printStackTrace(it) }
        return out.toString()
    }
}
