// Stand-in for the host application: bit helpers.
package jetbrains.exodus.util

object ByteUtil {
    @JvmStatic
    fun and(a: Int, b: Int): Int = a and b

    @JvmStatic
    fun or(a: Int, b: Int): Int = a or b
}
