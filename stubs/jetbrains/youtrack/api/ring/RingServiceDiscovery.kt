// Stand-in for the host application: finding services registered in the hub.
package jetbrains.youtrack.api.ring

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.jetpass.api.Service
import org.springframework.stereotype.Component

interface RingServiceDiscovery {
    /** The first registered service of [type]; null when there is none. */
    fun firstByType(type: String): Service?
}

class RegisteredService(override val id: String, override val secret: String, override val homeUrl: String?) : Service

/** The services registered with [register], in registration order. */
@Component("ringServiceDiscovery")
class RegisteredServicesDiscovery : RingServiceDiscovery {
    private val services = CopyOnWriteArrayList<Pair<String, Service>>()

    fun register(type: String, service: Service) {
        services.add(type to service)
    }

    fun unregister(service: Service) {
        services.removeIf { it.second == service }
    }

    override fun firstByType(type: String): Service? = services.firstOrNull { it.first == type }?.second
}
