// Stand-in for the host application's plug-in interface; the host itself is not part of this repository.
package jetbrains.charisma.plugin

interface IPlainTextUtil {
    fun toPlainText(htmlText: String): String?
}
