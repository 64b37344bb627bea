/*
 * Builds sample notification data for previewing notification templates, from a real issue in the
 * database and the logged-in user. createTestData chooses one of three paths from what the
 * notification pool returns for a template file name. A data-aware case fills in its own test
 * data. An unknown name is tried as an event component template. Any other case gets generic data
 * with a comment, project and tag. Every path reads the preview issue through the issue property,
 * so a missing issue ends the build with a localized IllegalArgumentException, and each result
 * finally gets the two shared flags.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.notifications.DataAwareNotificationCase
import jetbrains.youtrack.api.notifications.EventComponentTemplateDescriptor
import jetbrains.youtrack.api.notifications.NotificationData
import jetbrains.youtrack.api.notifications.commentNotificationProperty
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.notifications.senderNotificationProperty
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.rollback.EventRollbackService
import jetbrains.youtrack.notifications.data.IssueEntitySnapshotAdapter
import jetbrains.youtrack.notifications.data.event.eventNotificationMapper
import jetbrains.youtrack.notifications.notificationService
import jetbrains.youtrack.notifications.persistence.XdNotificationManagement
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.isAccessible
import jetbrains.youtrack.persistent.tag.getExplicitTags
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("previewTestDataBuilder")
@LocalScoped
class TestDataBuilder {

    private @Autowired lateinit var templateComponentGroup: TemplateComponentGroup

    private @Autowired lateinit var notificationPool: NotificationPool

    private @Autowired lateinit var eventRollbackService: EventRollbackService

    /**
     * Copied with onlyViaDuplicate into every built data set by addSharedVariables; both start
     * false.
     */
    private var initialNotification = false

    private var onlyViaDuplicate = false

    /**
     * The configured template issue wins unless it was removed. Otherwise this is the first issue
     * that is not a draft, not deleted and readable by the current user, or null if no issue
     * qualifies.
     */
    val previewIssue: XdIssue?
        get() {
            val i = XdNotificationManagement.get().templateIssue
            if (i != null && !i.isRemoved) return i
            return XdIssue.all()
                    .asSequence()
                    .firstOrNull { !it.isDraft && !it.deleted && it.isAccessible(Operation.READ) }
        }

    /**
     * The getter runs on each access, so one build repeats the previewIssue lookup every time it
     * reads issue.
     */
    private val issue: XdIssue
        get() = previewIssue ?: throw IllegalArgumentException(localizer.localizedMsg("TestDataBuilder.Test_issue_is_undefined"))

    /**
     * For example, a name mapped to a DataAwareNotificationCase takes the first branch, a name
     * with no case takes the component branch, and a case that is not data-aware falls to generic
     * data.
     */
    fun createTestData(templateFileName: String): NotificationData {
        val nc = notificationPool.findNotificationCase(templateFileName)
        return when {
            nc is DataAwareNotificationCase -> {
                createNotificationCaseTestData(nc)
            }
            nc == null -> {
                createNotificationComponentTestData(templateFileName)
            }
            else -> {
                createUniversalData(templateFileName)
            }
        }
    }

    private fun createNotificationCaseTestData(danc: DataAwareNotificationCase): NotificationData =
            notificationService.createData(danc, issue).apply {
                // The case adds its test data before the context issue is added, so an issue
                // adapter set here is kept by addContextIssue.
                danc.extendWithTestData(this, issue.entity, loggedInUser)
                set(headerNotificationProperty, danc.header.value)
                addContextIssue(this)
                addSharedVariables(this)
            }

    /**
     * A null id goes straight to generic data. Otherwise only event component descriptors with the
     * same file name are tried, and a missing match or category also falls back to generic data
     * with the same id.
     */
    private fun createNotificationComponentTestData(id: String?): NotificationData {
        val data = id?.let {
            templateComponentGroup.templates
                    .filterIsInstance<EventComponentTemplateDescriptor>()
                    .firstOrNull { it.fileName == id }
                    ?.eventCategory?.let { eventCategory ->
                        createEventBasedData(eventCategory, xdLoggedInUser)
                    }
        }
        return data ?: createUniversalData(id)
    }

    private fun createEventBasedData(category: EventCategory, user: XdUser?): NotificationData {
        val adapter = IssueEntitySnapshotAdapter(issue)

        // The issue's events are rebuilt in memory, and the first one in the returned order that
        // has the requested category and an adapter from the mapper is used; the mapper is called
        // again below for the chosen event.
        val events = eventRollbackService.reconstructInMemoryReversedEvents(issue)
        val event = events
                .firstOrNull {
                    it.category == category
                            && eventNotificationMapper.createAdapter(it) != null
                } ?: throw IllegalArgumentException(localizer.localizedMsg("TestDataBuilder.Test_issue_has_no_changes_for_{0}", category.name))

        return DigestNotificationData(issue.entity).apply {
            set(issueNotificationProperty, adapter)
            set(eventNotificationProperty, eventNotificationMapper.createAdapter(event))

            // Sender and recipient are both the current user, and both stay unset when no user is
            // logged in.
            user?.entity?.let {
                set(recipientNotificationProperty, it)
                set(senderNotificationProperty, it)
            }

            addSharedVariables(this)
        }
    }

    /**
     * When badIssue is true, any readable, undeleted comment on a non-draft, non-deleted issue is
     * used. Otherwise the last accessible comment of the preview issue is used.
     */
    private fun suitableComment() = (if (badIssue(issue)) {
        XdIssueComment.all()
                .asSequence()
                .firstOrNull {
                    val commentIssue = it.issue
                    !it.deleted
                            && !commentIssue.deleted
                            && !commentIssue.isDraft
                            && it.isAccessible(Operation.READ)
                }
    } else {
        issue.findAccessibleComments().asSequence().lastOrNull()
    })
            ?: throw IllegalArgumentException(localizer.localizedMsg("TestDataBuilder.{0}_does_not_have_comments_to_use_it_as_test_data", issue.idReadable))

    /**
     * Follows the same rule as suitableComment: either any readable project or the preview issue's
     * own project.
     */
    private fun suitableProject() = (if (badIssue(issue)) {
        XdProject.all()
                .asSequence()
                .firstOrNull { it.isAccessible(Operation.READ) }
    } else {
        issue.project
    })
            ?: throw IllegalArgumentException(localizer.localizedMsg("TestDataBuilder.{0}_does_not_have_any_project_to_use_it_as_test_data", centralManager.getApplicationName()))

    private fun suitableTag() = (if (badIssue(issue)) {
        XdIssueTag.all().asSequence().firstOrNull { it.isVisible() }
    } else {
        issue.getExplicitTags()
                .asSequence()
                .lastOrNull()
    })
            ?: throw IllegalArgumentException(localizer.localizedMsg("TestDataBuilder.{0}_does_not_have_any_tags_to_use_it_as_test_data", centralManager.getApplicationName()))

    /**
     * When this is true, the suitable* lookups search the whole database instead of the preview
     * issue.
     */
    private fun badIssue(issue: XdIssue?): Boolean {
        return issue == null || issue.deleted || issue.isAccessible(Operation.PRIVATE_READ)
    }

    private fun createUniversalData(templateId: String? = null): NotificationData {
        val user = xdLoggedInUser
        val data = notificationService.createData(issue = issue)
        // Every notification case that uses this template adds its test data before the generic
        // comment, project and tag are set.
        templateId?.let { notificationPool.findNotificationCasesUsing(it) }?.forEach {
            (it as DataAwareNotificationCase).extendWithTestData(data, issue.entity, user!!.entity)
        }

        data.apply {
            addContextIssue(this)
            set(commentNotificationProperty, suitableComment().entity)
            set(projectNotificationProperty, suitableProject().entity)
            set(tagNotificationProperty, suitableTag().entity)
            addSharedVariables(this)
        }

        return data
    }

    private fun addContextIssue(data: NotificationData) {
        // This only fills the property when it is still empty, so it never replaces an adapter
        // that a case set earlier.
        if (data.get(issueNotificationProperty) == null) {
            data[issueNotificationProperty] = IssueEntitySnapshotAdapter(issue)
        }
    }

    /**
     * Writes the current flag values on every call, so they always match this builder's fields.
     */
    private fun addSharedVariables(thisData: NotificationData) {
        thisData[initNotificationNotificationProperty] = initialNotification
        thisData[onlyViaDuplicateNotificationProperty] = onlyViaDuplicate
    }
}
