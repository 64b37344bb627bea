// Stand-in for the host application: a REST entity that exists once (not stored as an entity of its own).
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity

open class SingletonEntity : Entity()
