// Stand-in for the host application: the name of the current domain (one per running instance here).
package jetbrains.charisma.main

/** Read from the system property "jetbrains.youtrack.domain", "default" when unset. */
val domainName: String
    get() = System.getProperty("jetbrains.youtrack.domain", "default")
