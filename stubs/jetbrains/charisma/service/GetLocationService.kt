// Stand-in for the host application: the accessor of its location service (function form).
package jetbrains.charisma.service

fun getLocationService(): LocationService = locationService
