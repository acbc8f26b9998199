// Stand-in for the Axis service registry, which is not served: it finds the implementation that the
// program registers in a META-INF/services file and keeps one instance of each service.
package tv.athena.core.axis

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

object Axis {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T> getService(clazz: Class<T>): T? = clazz.cast(
        services.getOrPut(clazz) { ServiceLoader.load(clazz, clazz.classLoader).firstOrNull() ?: return null }
    )
}
