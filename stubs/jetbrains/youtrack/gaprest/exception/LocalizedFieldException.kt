// Stand-in for the host application: a wrong field value reported with a localized message (answered with 400).
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.api.l10n.localizer

class LocalizedFieldException(field: String, entityClass: Class<*>, code: String, messageKey: String, vararg args: Any?) :
    FieldException(field, entityClass, code, localizer.localizedMsg(messageKey, *args))
