/*
 * Base for jobs that turn a NotificationCase and its data into an XdUserNotification for one
 * recipient. doPersist() skips deleted issues, then creates the entity with the recipient set as
 * the temporary server principal. It fills the common fields and calls the subclass hooks
 * persistMetadata and persistContent, in that order. render() resolves the case template for a
 * component type and renders it against the data's root map in the issue's project context.
 */
package jetbrains.youtrack.notifications.persist

import jetbrains.charisma.main.principalManager
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.api.notifications.NotificationCase
import jetbrains.youtrack.api.notifications.NotificationComponentType
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.notifications.gaprest.templateRenderer
import jetbrains.youtrack.notifications.main.clusterRootNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdNotification
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import mu.KLogging
import org.joda.time.DateTime

abstract class CaseNotificationPersistJob(recipient: XdUser,
                                          sender: XdUser?,
                                          protected val case: NotificationCase,
                                          protected val data: NotificationData,
                                          protected val issue: XdIssue?,
                                          protected val merge: EventMerge?,
                                          private val emailHeaders: Map<String, String>?) : UserNotificationPersistJob(recipient, sender) {

  override val reasonInfo: String get() = "[${data[reasonNotificationProperty]}]"
  /**
   * Log tag built lazily once. For example, alias A, issue X-1, merge 7, sender s and recipient r
   * give [A:X-1:7:s#r]. A missing sender prints ?-?, and a missing issue or merge leaves its part
   * out.
   */
  override val contentInfo: String by lazy {
    buildString {
      append("[")
      append(case.header.alias).append(":")
      issue?.let { append(it.idReadable).append(":") }
      merge?.let { append(it.id).append(":") }
      append(sender?.xdId ?: "?-?").append("#").append(recipient.xdId)
      append("]")
    }
  }

  /**
   * A null issue is allowed; only an issue that is present but removed stops persistence.
   */
  override fun doPersist(): XdNotification? = if (issue != null && issue.isRemoved) {
    logger.warn { "${contentInfo}: is not persisted, issue was deleted" }
    null
  } else {
    // the notification is created on behalf of the recipient
    val manager = principalManager
    try {
      // The finally block unsets the principal even when creation or a subclass hook throws.
      manager.setTemporaryServerPrincipal(recipient.entity)
      XdUserNotification.new {
        timestamp = DateTime().millis
        recipient = this@CaseNotificationPersistJob.recipient
        sender = this@CaseNotificationPersistJob.sender
        issue = this@CaseNotificationPersistJob.issue
        // The cluster is set only when the cluster-root property holds a NotificationIssueAdapter;
        // any other value, or no value, leaves it null.
        cluster = (data[clusterRootNotificationProperty] as? NotificationIssueAdapter)
          ?.adaptedIssue
          ?.toXd()
        caseName = this@CaseNotificationPersistJob.case.name
        decompressedHeaders = emailHeaders
        // The hooks run after the common fields are assigned, so subclasses can rely on recipient,
        // issue and caseName already being set.
        persistMetadata(this)
        persistContent(this)
      }
    } finally {
      manager.unsetTemporaryServerPrincipal()
    }
  }

  protected val ctxProject: XdProject?
    get() = issue?.project

  /**
   * The template id depends on both the case and the component type, so each call may render a
   * different template.
   */
  protected fun render(type: NotificationComponentType): String {
    val templateId = case.getTemplateId(type)
    return templateRenderer.render(data.rootMap, templateId, ctxProject)
  }

  companion object : KLogging()

}
