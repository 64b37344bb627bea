/*
 * Holds the ids of events already analyzed, adding and removing them per EventMerge, behind a
 * read-write lock. Mutations take the write lock, while read runs a caller's lambda over the set
 * under the read lock.
 */
package jetbrains.youtrack.notifications.durability

import jetbrains.exodus.core.dataStructures.hash.LongLinkedHashSet
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.webr.LocalScoped
import org.springframework.stereotype.Component
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock

@LocalScoped
@Component("analyzedEventsCache")
open class AnalyzedEventsCache {
  private val analyzedEvents: MutableSet<Long> = LongLinkedHashSet()
  private val readWriteLock: ReadWriteLock = ReentrantReadWriteLock()

  fun clear() {
    update {
      analyzedEvents.clear()
    }
  }

  fun add(merge: EventMerge) {
    update {
      analyzedEvents.addAll(merge.eventIds)
    }
  }

  fun remove(merge: EventMerge) {
    update {
      analyzedEvents.removeAll(merge.eventIds)
    }
  }

  /**
   * The action's result is returned after the read lock is released; concurrent readers may run
   * together, while writers wait.
   */
  fun <T> read(action: Set<Long>.() -> T): T {
    val lock = readWriteLock.readLock()
    lock.lock()
    try {
      return analyzedEvents.action()
    } finally {
      lock.unlock()
    }
  }

  fun size(): Int = read { size }

  fun isEmpty(): Boolean = read { isEmpty() }

  private fun update(action: () -> Unit) {
    val lock = readWriteLock.writeLock()
    lock.lock()
    try {
      action()
    } finally {
      lock.unlock()
    }
  }

}
