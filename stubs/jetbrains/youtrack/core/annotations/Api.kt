// Stand-in for the host application: annotations that publish functions to its scripting API (workflows).
package jetbrains.youtrack.core.annotations

/** Where a published function can be called from. */
enum class ApiScope { WORKFLOW }

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ApiMethod(val scopes: Array<ApiScope>)

/** Documentation text of a published function or parameter. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class ApiDoc(val value: String)

/** Not published to the Kotlin API. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ApiKtIgnore

/** Left out of the JavaScript API documentation. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ApiJsDocIgnore

/** The JavaScript form of the function also accepts its arguments as one JSON object. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ApiJsAcceptsJson

/** The parameter may be left out in JavaScript. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class ApiJsOptional
