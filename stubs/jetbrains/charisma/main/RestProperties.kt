// Stand-in for the host application: REST entity property kinds the host adds to the REST framework's.
package jetbrains.charisma.main

import jetbrains.gap.resource.metadata.StoredProperty

/** A long that may be missing (null when not stored). */
fun long_nullable(): StoredProperty<Long?> = StoredProperty({ e, name -> (e.getProperty(name) as Number?)?.toLong() })
