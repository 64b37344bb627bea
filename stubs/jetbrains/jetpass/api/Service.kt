// Stand-in for the host application: a service registered in the hub (single sign-on server).
package jetbrains.jetpass.api

interface Service {
    val id: String
    val secret: String
    val homeUrl: String?
}
