// Stand-in for the host application: whether the database is in read-only mode.
package jetbrains.charisma.persistent

/** True while the system property "jetbrains.youtrack.readOnly" is "true". */
val isReadonly: Boolean
    get() = System.getProperty("jetbrains.youtrack.readOnly") == "true"
