// Stand-in for the host application: a parsed command (as typed in a command window or email).
package jetbrains.youtrack.api.commands

/** The commands parsed from [text]. */
interface ICommandList {
    val text: String
    val commands: List<ICommand>
}

/** One command: its text, whether it is an error, and what executes it (null when nothing does). */
class ICommand(val text: String, val isError: Boolean, val commandExecutor: ICommandExecutor?)

/** Executes a command; [presentation] describes what it does. */
interface ICommandExecutor {
    val presentation: String
}
