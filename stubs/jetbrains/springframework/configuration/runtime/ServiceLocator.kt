// Stand-in for the host application: its service locator over the Spring application context.
package jetbrains.springframework.configuration.runtime

import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.core.io.Resource
import org.springframework.core.io.support.PathMatchingResourcePatternResolver
import org.springframework.stereotype.Component

object ServiceLocator {
    @Volatile
    var applicationContext: ApplicationContext? = null

    private val context: ApplicationContext
        get() = applicationContext ?: throw IllegalStateException("The application context is not set")

    @JvmStatic
    fun getBean(name: String): Any = context.getBean(name)

    @JvmStatic
    fun <T> getBean(type: Class<T>): T = context.getBean(type)

    @JvmStatic
    fun getOptionalBean(name: String): Any? = applicationContext?.let { if (it.containsBean(name)) it.getBean(name) else null }

    @JvmStatic
    fun getResources(pattern: String): Array<Resource> =
        (applicationContext ?: PathMatchingResourcePatternResolver()).getResources(pattern)
}

/**
 * Hands the Spring application context to [ServiceLocator] when the context starts. Being a bean factory
 * post-processor, it is made before every ordinary bean, so their initialisation may use the locator.
 */
@Component
class ServiceLocatorContextSetter : ApplicationContextAware, BeanFactoryPostProcessor {
    override fun setApplicationContext(applicationContext: ApplicationContext) {
        ServiceLocator.applicationContext = applicationContext
    }

    override fun postProcessBeanFactory(beanFactory: ConfigurableListableBeanFactory) {
    }
}
