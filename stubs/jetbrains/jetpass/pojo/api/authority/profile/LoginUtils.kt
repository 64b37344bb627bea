// Stand-in for the host application: the rules for user logins.
package jetbrains.jetpass.pojo.api.authority.profile

object LoginUtils {
    /** A login is not blank and has only letters, digits, '.', '_' and '-'. */
    @JvmStatic
    fun isValidLogin(login: String): Boolean =
        login.isNotBlank() && login.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
}
