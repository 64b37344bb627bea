// Stand-in for the host application: the custom field types it offers.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.youtrack.core.persistent.user.XdUser

val stringFieldType = CustomFieldType("string", "string", false)
val textFieldType = CustomFieldType("text", "text", false, isText = true)
val integerFieldType = CustomFieldType("integer", "integer", false)
val dateFieldType = CustomFieldType("date", "date", false)
val userFieldType = CustomFieldType("user[1]", "user", false, XdUser)
val multiUserFieldType = CustomFieldType("user[*]", "user", true, XdUser)
