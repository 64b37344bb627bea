// Stand-in for the host application: marks beans that live in the local (per-domain) bean container.
package jetbrains.youtrack.api.webr

/** Informational here: the example host has one container, so local beans are ordinary singletons. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped
