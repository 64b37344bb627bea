// Stand-in for the host application: marks a class as a REST resource serving entities of type T.
package jetbrains.gap.resource

interface Resource<T>
