// Stand-in for the host application: the colours a custom field value is shown in.
package jetbrains.youtrack.api.customfields

/** Background and foreground colours (CSS), or null when the value has none. */
class FieldColor(private val background: String?, private val foreground: String?) {
    fun bg(): String? = background

    fun fg(): String? = foreground
}
