// Stand-in for the host application: its processor for background cleanup jobs (bean "cleanupJobProcessor").
package jetbrains.youtrack.scheduling

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import org.springframework.stereotype.Component
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor

@Component("cleanupJobProcessor")
class CleanupJobProcessor : BeanContainerAwareSingleThreadDelegatingJobProcessor("cleanupJobProcessor") {
    @PostConstruct
    fun init() = start()

    @PreDestroy
    override fun finish() = super.finish()
}
