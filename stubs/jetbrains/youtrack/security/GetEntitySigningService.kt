// Stand-in for the host application: the accessor of its entity signing service (function form).
package jetbrains.youtrack.security

fun getEntitySigningService(): EntitySigningService = entitySigningService
