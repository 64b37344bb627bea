// Stand-in for the host application: whether the database is in read-only mode (function form).
package jetbrains.charisma.persistent

fun isReadonly(): Boolean = isReadonly
