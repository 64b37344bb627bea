/*
 * On application start, sets the job processor's wait time. Then, inside one transaction on the
 * transient store, it registers with notificationConfigurationProvider each project that has at
 * least one project notification template, and finally calls XdNotificationManagement.get().
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.notifications.controller.notificationConfigurationProvider
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.notifications.persistence.XdProjectNotificationTemplate
import jetbrains.youtrack.notifications.sending.NotificationJobProcessorUtils
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import org.springframework.stereotype.Service

@Service
open class NotificationLifecycleListener : AppLifecycleListener {

    override fun start() {
        NotificationJobProcessorUtils.initTimeToWait()
        DnqUtils.getTransientStore().transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy, false) {
            // register every project that has its own notification templates
            XdProject.all().asSequence().filter {
                // Runs a separate query over all project templates for each project, so a project
                // passes the filter once however many templates point at it.
                project -> XdProjectNotificationTemplate.all().filter { it.project eq project }.isNotEmpty
            }.forEach { notificationConfigurationProvider.addProject(it) }
            XdNotificationManagement.get()
        }
    }

    override fun stop() {

    }
}
