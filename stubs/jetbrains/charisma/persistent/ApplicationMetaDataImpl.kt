// Stand-in for the host application: facts about the running application.
package jetbrains.charisma.persistent

import jetbrains.mps.internationalization.runtime.LocaleUtil
import java.util.Locale

object ApplicationMetaDataImpl {
    /** The server's locale. */
    @JvmStatic
    fun getLocale(): Locale = LocaleUtil.DEFAULT_LOCALE
}
