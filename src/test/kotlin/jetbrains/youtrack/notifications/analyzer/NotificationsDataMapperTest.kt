/*
 * Checks that notificationsDataMapper reads back what it writes to a stored user notification. The
 * first test writes rendered strings and a project entity by hand and expects the same values
 * back, with the recipient taken from the notification itself. The second lets the analysis store
 * a notification for a summary change. It then reads back the issue adapter, the change events,
 * the tag reason and the initial-notification flag.
 */
package jetbrains.youtrack.notifications.analyzer

import jetbrains.youtrack.api.notifications.NotificationIssueAdapter
import jetbrains.youtrack.api.notifications.NotificationReason
import jetbrains.youtrack.api.notifications.headerNotificationProperty
import jetbrains.youtrack.api.notifications.issueNotificationProperty
import jetbrains.youtrack.api.notifications.projectNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.core.watchFolder.RuleType.NOTIFY_ON_ISSUE_UPDATE
import jetbrains.youtrack.notifications.data.NotificationIssueChangeAdapter
import jetbrains.youtrack.notifications.data.notificationsDataMapper
import jetbrains.youtrack.notifications.main.NotificationDataImpl
import jetbrains.youtrack.notifications.main.htmlBodyNotificationProperty
import jetbrains.youtrack.notifications.main.initNotificationNotificationProperty
import jetbrains.youtrack.notifications.main.issueChangeNotificationProperty
import jetbrains.youtrack.notifications.main.reasonNotificationProperty
import jetbrains.youtrack.notifications.main.subjectNotificationProperty
import jetbrains.youtrack.notifications.main.textBodyNotificationProperty
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NotificationsDataMapperTest {
    private val world = AnalysisWorld()

    @AfterAll
    fun close() = world.close()

    @Test
    fun `rendered text is read back as it was written`() = with(world) {
        val recipient = user("recipient")
        // Only the header, subject, bodies and project are put into the data; the recipient is
        // never set here.
        val data = NotificationDataImpl().apply {
            set(headerNotificationProperty, "Hello")
            set(subjectNotificationProperty, "Subject")
            set(htmlBodyNotificationProperty, "<p>Body</p>")
            set(textBodyNotificationProperty, "Body")
            set(projectNotificationProperty, project.entity)
        }
        tx {
            // Write and read run in the same transaction on this one entity, so nothing else
            // touches it in between.
            val notification = XdUserNotification.new { this.recipient = recipient; timestamp = 1 }
            notificationsDataMapper.write(notification, data)
            val read = notificationsDataMapper.read(notification)
            assertEquals(listOf("Hello", "Subject", "<p>Body</p>", "Body"),
                listOf(read[headerNotificationProperty], read[subjectNotificationProperty], read[htmlBodyNotificationProperty], read[textBodyNotificationProperty]))
            assertEquals(project.entity, read[projectNotificationProperty])
            // The recipient comes back although the data never held it; read takes it from the
            // notification entity.
            assertEquals(recipient.entity, read[recipientNotificationProperty])
        }
    }

    @Test
    fun `an analysed change is read back with its issue, events and reasons`() = with(world) {
        val author = user("author")
        val watcher = user("watcher")
        val issue = issue(author)
        // The tag's name "Team" is what the reason read back must list.
        tx { issue.tags.add(tag(watcher, "Team", NOTIFY_ON_ISSUE_UPDATE)) }

        change(author) { issue.summary = "Renamed" }
        awaitAnalysis()

        tx {
            // single() also asserts that the watcher got exactly one notification for the change.
            val read = notificationsDataMapper.read(notifications(issue).getValue("watcher").single())
            // The adapter exposes the readable id and the summary as it stands after the change.
            assertEquals(issue.idReadable, (read[issueNotificationProperty] as NotificationIssueAdapter).id)
            assertEquals("Renamed", (read[issueNotificationProperty] as NotificationIssueAdapter)["summary"])
            val change = read[issueChangeNotificationProperty] as NotificationIssueChangeAdapter
            // The presentation joins the field name with the old and new summary around an arrow:
            // Crash, which issue() sets, becomes Renamed.
            assertEquals(listOf("Summary: Crash\u2192Renamed"), change.events.map { it.presentation })
            assertEquals(listOf("Team"), (read[reasonNotificationProperty] as NotificationReason).tagReasons.map { it.name })
            assertEquals(true, read[initNotificationNotificationProperty])
        }
    }
}
