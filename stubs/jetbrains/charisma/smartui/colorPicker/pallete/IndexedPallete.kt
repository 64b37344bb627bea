// Stand-in for the host application: the fixed palette of tag and field colours.
package jetbrains.charisma.smartui.colorPicker.pallete

/** Foreground and background of each colour of the palette: hues around the colour wheel; C10 is the plain grey one. */
enum class IndexedPallete(val fg: String, val bg: String) {
    C0("#ffffff", "#a32828"),
    C1("#ffffff", "#a34d28"),
    C2("#ffffff", "#a37228"),
    C3("#ffffff", "#a39628"),
    C4("#ffffff", "#8aa328"),
    C5("#ffffff", "#66a328"),
    C6("#ffffff", "#41a328"),
    C7("#ffffff", "#28a335"),
    C8("#ffffff", "#28a359"),
    C9("#ffffff", "#28a37e"),
    C10("#333333", "#eeeeee"),
    C11("#ffffff", "#287ea3"),
    C12("#ffffff", "#2859a3"),
    C13("#ffffff", "#2835a3"),
    C14("#ffffff", "#4128a3"),
    C15("#ffffff", "#6528a3"),
    C16("#ffffff", "#8a28a3"),
    C17("#ffffff", "#a32896"),
    C18("#ffffff", "#a32872"),
    C19("#ffffff", "#a3284d"),
    C20("#ffffff", "#a32828");

    companion object {
        fun byIndex(index: Int): IndexedPallete = values()[index]
    }
}
