// Stand-in for the host application: a plug-in's list of refactorings (data migrations) run at start.
package jetbrains.charisma.refactoring

import jetbrains.youtrack.refactoring.XdRefactoring

/** The host applies the refactorings of every such bean at start, in list order. */
class RefactoringList {
    var refactorings: List<XdRefactoring> = emptyList()
}
