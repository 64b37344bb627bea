/*
 * Tests the NotificationPool bean of a RenderWorld. It checks the digest group's subgroups and
 * finds a case by its main template but not by a template that is only included. It also finds
 * every case that uses a template through nested inclusion and checks which variables a template
 * can see. Finally it checks that the ids of all templates in the catalogue are unique and include
 * known ones.
 */
package jetbrains.youtrack.notifications.main

import jetbrains.youtrack.notifications.controller.RenderWorld
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The template catalogue: groups, cases and the templates they use, directly or by inclusion. */
class NotificationPoolTest {
    @Test
    fun `cases are found by main template and by the templates they include`() = RenderWorld().use { world ->
        val pool = world.bean<NotificationPool>("notificationPool")
        val digest = world.bean<DigestSchemeGroup>("digestSchemeGroup")

        // Sorting and then reversing gives a fixed order, with `issue_digest` before
        // `cluster_digest`.
        assertEquals(listOf("digest/issue_digest", "digest/cluster_digest"), pool.findSubgroups(digest).map { it.path }.sorted().reversed())
        // A case is found by any of its main templates, here the Jabber variant of the issue
        // digest.
        assertEquals("issue_digest", pool.findNotificationCase("issue_digest_jabber.ftl")?.name)
        // A template that is only included is the main template of no case, so the lookup gives
        // null.
        assertNull(pool.findNotificationCase("footer.ftl"))
        // footer.ftl is included by both digests' bodies; reason_email.ftl only through footer.ftl
        assertEquals(setOf("issue_digest", "cluster_digest"), pool.findNotificationCasesUsing("reason_email.ftl").map { it.name }.toSet())
        // This template is used by the issue digest alone, so the search does not spread it to the
        // other digest.
        assertEquals(setOf("issue_digest"), pool.findNotificationCasesUsing("digest_overview_email.ftl").map { it.name }.toSet())

        // Variables are collected from the cases that use a template, so the shared footer sees
        // the digest's `changes`, while the subject template does not.
        assertTrue(pool.findAvailableVariables("footer.ftl").any { it.name == "changes" })
        assertTrue(pool.findAvailableVariables("issue_digest_subject.ftl").none { it.name == "changes" })
        val ids = pool.allTemplates.map { it.id }
        // Comparing the list with its distinct copy fails on any duplicate template id.
        assertEquals(ids.distinct(), ids)
        assertTrue(ids.containsAll(listOf("cluster_digest_body.ftl", "issue_star.ftl", "event_voters.ftl", "voted_issue_jabber.ftl")))
    }
}
