// Stand-in for the host application: a set of longs that keeps insertion order.
package jetbrains.exodus.core.dataStructures.hash

class LongLinkedHashSet : java.util.LinkedHashSet<Long>()
