/*
 * Tests the plugin handlers that the context finds by type, using one SendingWorld shared by all
 * tests and closed after them. A project clone copies the project's notification templates to the
 * target. Deleting a user hands only the notifications they sent to the heir, while merging also
 * hands over those they received. An issue change still reaches the remaining watchers after a
 * watcher has been deleted. The world supplies the context, the project, users and mail checks.
 */
package jetbrains.youtrack.notifications.plugin

import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.notifications.persistence.XdProjectNotificationTemplate
import jetbrains.youtrack.notifications.persistence.XdUserNotification
import jetbrains.youtrack.notifications.sending.SendingWorld
import jetbrains.youtrack.persistent.ProjectCloneHandler
import jetbrains.youtrack.persistent.profile
import org.joda.time.DateTime
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProjectAndUserHandlersTest {
    private val world = SendingWorld()

    @AfterAll
    fun close() = world.close()

    @Test
    fun `cloning a project copies its notification templates`() = with(world) {
        // `System.nanoTime` keeps the short name unique in the shared world.
        val target = tx { XdProject.new { name = "Clone"; shortName = "CLONE" + System.nanoTime() } }
        tx {
            // The escaped dollar keeps the text `${issue.id}` literal instead of Kotlin
            // interpolation.
            XdProjectNotificationTemplate.new(project, "issue_digest_subject.ftl", "[\${issue.id}] changed")
            XdProjectNotificationTemplate.new(project, "footer.ftl", "Bye")
        }

        // Every ProjectCloneHandler in the context runs, as in a real clone, not only the
        // notifications one.
        tx { context.getBeansOfType(ProjectCloneHandler::class.java).values.forEach { it.clone(project, target) } }

        tx {
            assertEquals(mapOf("issue_digest_subject.ftl" to "[\${issue.id}] changed", "footer.ftl" to "Bye"),
                XdProjectNotificationTemplate.getForProject(target).associate { it.freemarkerId to it.content })
            // The source project keeps its own two templates after the copy.
            assertEquals(2, XdProjectNotificationTemplate.getForProject(project).count())
        }
    }

    @Test
    fun `merging a user moves the notifications they sent and got, deleting one moves only those sent`() = with(world) {
        val (gone, heir, third) = listOf(user("gone"), user("heir"), user("third"))
        val (sent, got) = tx {
            listOf(XdUserNotification.new { timestamp = DateTime().millis; sender = gone; recipient = third },
                XdUserNotification.new { timestamp = DateTime().millis; sender = third; recipient = gone })
        }
        // Handlers run in ascending `priority()` order.
        val handlers = context.getBeansOfType(UserMergeHandler::class.java).values.sortedBy { it.priority() }

        // Deleting `gone` hands the sent notification to the heir, but the received one keeps
        // `gone` as recipient.
        tx { handlers.forEach { it.userDeleted(gone.entity, heir.entity) } }
        tx {
            assertEquals(heir, sent.sender)
            assertEquals(gone, got.recipient)
        }

        // Merging also hands over the notifications `gone` received.
        tx { handlers.forEach { it.userMerged(gone.entity, heir.entity) } }
        tx { assertEquals(heir, got.recipient) }
    }

    @Test
    fun `after a watcher is deleted an issue change is still mailed to the other watchers`() = with(world) {
        val (author, gone, stays) = listOf(user("author"), user("gone"), user("stays"))
        val issue = watchedIssue(author, gone, stays)
        tx { gone.profile }

        // The handlers run before the user entity is deleted, with the author as heir.
        tx { context.getBeansOfType(UserMergeHandler::class.java).values.forEach { it.userDeleted(gone.entity, author.entity) } }
        tx { gone.delete() }
        asUser(author) { issue.summary = "Crash on start" }

        // Exactly one mail must reach the remaining watcher, and its subject names the issue.
        assertTrue(awaitMails(address(stays)).single().subject.contains(tx { issue.idReadable }))
    }
}
