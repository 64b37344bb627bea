// Stand-in for the host application: the accessor form of the file links service.
package jetbrains.charisma.main

fun getPersistentFileService(): PersistentFileService = persistentFileService
