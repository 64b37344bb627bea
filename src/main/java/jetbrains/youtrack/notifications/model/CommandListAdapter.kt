/*
 * Exposes a command list to templates as its text and an iterator of selected commands, each
 * rendering via its executor's presentation or its raw text.
 */
package jetbrains.youtrack.notifications.model

import jetbrains.youtrack.api.commands.ICommand
import jetbrains.youtrack.api.commands.ICommandList

class CommandListAdapter(private val list: ICommandList) {
    val text: String
        get() = list.text

    /**
     * Keeps commands with an executor or an error flag; builds a new iterator on every read.
     */
    val badCommands: Iterator<CommandAdapter>
        get() = list.commands
                .filter { it.commandExecutor != null || it.isError }
                .map { CommandAdapter(it) }
                .iterator()

    class CommandAdapter(private val command: ICommand) {

        val isError: Boolean
            get() = command.isError

        val presentation: String
            get() = when {
                command.commandExecutor != null -> command.commandExecutor.presentation
                else -> command.text
            }

        override fun toString(): String = presentation
    }
}
