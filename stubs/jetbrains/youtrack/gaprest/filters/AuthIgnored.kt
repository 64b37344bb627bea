// Stand-in for the host application: marks a root REST resource served without a logged-in user.
package jetbrains.youtrack.gaprest.filters

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class AuthIgnored
