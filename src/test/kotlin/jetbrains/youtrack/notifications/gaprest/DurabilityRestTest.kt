/*
 * Runs the same REST checks for "admin/analysisDurability" and "admin/sendingDurability", each
 * paired with its job processor bean. An administrator reads the state, disables it (the processor
 * must then report stopped), resets it and enables it again. Re-enabling is in `finally`, so a
 * failure never leaves the processor stopped. The second test checks that a user without rights
 * gets 403 and an anonymous call gets 401. A user with ADMIN_READ_APP alone can read but gets 403
 * on POST.
 */
package jetbrains.youtrack.notifications.gaprest

import jetbrains.youtrack.core.security.Permission.ADMIN_READ_APP
import jetbrains.youtrack.core.security.Permission.ADMIN_UPDATE_APP
import jetbrains.youtrack.notifications.durability.DurabilityJobProcessor
import jetbrains.youtrack.notifications.gaprest.RestHost.call
import jetbrains.youtrack.notifications.gaprest.RestHost.context
import jetbrains.youtrack.notifications.gaprest.RestHost.user
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource

/** Jobs 11 and 12: admin/analysisDurability and admin/sendingDurability. */
class DurabilityRestTest {
    @ParameterizedTest
    @CsvSource("analysisDurability, analysisDurabilityJobProcessor", "sendingDurability, sendingDurabilityJobProcessor")
    fun `an administrator reads the durability, stops and starts it, and resets it`(path: String, processorBean: String) {
        val admin = user("durabilityAdmin", ADMIN_READ_APP, ADMIN_UPDATE_APP)
        val processor = context.getBean(processorBean) as DurabilityJobProcessor

        val read = call("GET", "admin/$path", admin)
        assertEquals(200, read.status, read.body)
        assertTrue(read.json["enabled"].asBoolean())

        try {
            // Each POST sends one field, and the response echoes the new state.
            assertFalse(call("POST", "admin/$path", admin, """{"enabled":false}""").json["enabled"].asBoolean())
            assertTrue(processor.isStopped)
            // Reset is a separate POST body, and the response reports `reset` as true.
            val reset = call("POST", "admin/$path", admin, """{"reset":true}""")
            assertTrue(reset.json["reset"].asBoolean(), reset.body)
        } finally {
            assertTrue(call("POST", "admin/$path", admin, """{"enabled":true}""").json["enabled"].asBoolean())
        }
        // Checked after `finally`, so the processor must be running again.
        assertFalse(processor.isStopped)
    }

    @ParameterizedTest
    @CsvSource("analysisDurability", "sendingDurability")
    fun `reading needs ADMIN_READ_APP and changing needs ADMIN_UPDATE_APP`(path: String) {
        assertEquals(403, call("GET", "admin/$path", user("nobody")).status)
        // A call with no user is unauthenticated, which gives 401 rather than 403.
        assertEquals(401, call("GET", "admin/$path").status)
        val reader = user("durabilityReader", ADMIN_READ_APP)
        assertEquals(200, call("GET", "admin/$path", reader).status)
        assertEquals(403, call("POST", "admin/$path", reader, """{"enabled":false}""").status)
    }
}
