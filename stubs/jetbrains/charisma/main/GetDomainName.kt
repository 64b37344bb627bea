// Stand-in for the host application: the name of the current domain (function form).
package jetbrains.charisma.main

fun getDomainName(): String = domainName
