// Stand-in for the host application: the base class of REST entities.
package jetbrains.gap.resource

import jetbrains.gap.resource.metadata.DelegateProvider

/** A REST entity; a request body arrives as an incoming Entity (see [DelegateProvider.incoming]). */
open class Entity : DelegateProvider<Entity>()
