// Stand-in for the host application: a wrong value of one field of a posted entity (answered with 400).
package jetbrains.gap.resource.pojo

open class FieldException(
    val field: String,
    val entityClass: Class<*>,
    val code: String,
    message: String
) : RuntimeException(message)
