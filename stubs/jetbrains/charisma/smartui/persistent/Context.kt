// Stand-in for the host application: the context a search query is parsed and matched in.
package jetbrains.charisma.smartui.persistent

import jetbrains.youtrack.api.parser.IContext

/** A context with nothing preset: queries are matched against every issue. */
class Context : IContext
