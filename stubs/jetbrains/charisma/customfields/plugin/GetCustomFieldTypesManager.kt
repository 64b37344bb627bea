// Stand-in for the host application: the accessor form of the custom field types.
package jetbrains.charisma.customfields.plugin

fun getCustomFieldTypesManager(): CustomFieldTypesManager = customFieldTypesManager
